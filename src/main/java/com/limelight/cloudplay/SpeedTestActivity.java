/*
 * Runs a web-based speed test in a WebView and turns its final numbers into a streaming-quality
 * recommendation. After each page load, a script wraps the page's s.onupdate handler. When
 * testState reaches 4, that handler passes ping, jitter, download and upload strings to the
 * AndroidSpeedTest bridge. The bridge accepts only the first result, parses the strings and, on
 * the UI thread, calls showRecommendation. That method picks one of four tiers, records
 * speedtest_completed in CloudPlayPrefs and shows a dialog whose OK button closes the screen.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.limelight.R;

public class SpeedTestActivity extends Activity {

    private WebView webView;
    private SharedPreferences prefs;
    /**
     * Set on the first result and never reset, so the wrapped handler may fire repeatedly once the
     * test has finished and still yield at most one dialog.
     */
    private boolean resultShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speedtest);
        
        prefs = getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE);
        
        webView = findViewById(R.id.speedtest_webview);
        setupWebView();
        
        // Кнопка назад
        findViewById(R.id.back_button).setOnClickListener(v -> finish());
    }

    private void setupWebView() {
        WebSettings settings = webView.getSettings();
        // JavaScript must be enabled for both the injected script and the bridge object to work.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        // Добавляем интерфейс для получения результатов
        webView.addJavascriptInterface(new SpeedTestInterface(), "AndroidSpeedTest");
        
        // Injection runs after every finished page load, including redirects and in-page
        // navigation, so the script itself must tolerate being run more than once.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Инжектим JavaScript для перехвата результатов
                injectResultCapture();
            }
        });
        
        webView.loadUrl("https://speedtest.example");
    }

    /**
     * The script patches only when the page defines s and s.onend is undefined; if s does not
     * exist yet when loading finishes, nothing is hooked and no result reaches the app. The page's
     * own handler still runs first, and any missing status is sent as '0'.
     */
    private void injectResultCapture() {
        // Перехватываем результаты через глобальную переменну s (speedtest instance)
        String js = 
            "if (typeof s !== 'undefined' && s.onend === undefined) {" +
            "  var originalOnUpdate = s.onupdate;" +
            "  s.onupdate = function(data) {" +
            "    if (originalOnUpdate) originalOnUpdate(data);" +
            "    if (data.testState === 4) {" + // 4 = finished
            "      AndroidSpeedTest.onResult(" +
            "        data.pingStatus || '0'," +
            "        data.jitterStatus || '0'," +
            "        data.dlStatus || '0'," +
            "        data.ulStatus || '0'" +
            "      );" +
            "    }" +
            "  };" +
            "}";
        
        // The script's return value is not needed, so no result callback is given.
        webView.evaluateJavascript(js, null);
    }

    private class SpeedTestInterface {
        @JavascriptInterface
        public void onResult(String ping, String jitter, String download, String upload) {
            if (resultShown) return;
            resultShown = true;
            
            runOnUiThread(() -> {
                try {
                    double pingMs = parseDouble(ping);
                    double jitterMs = parseDouble(jitter);
                    double dlMbps = parseDouble(download);
                    double ulMbps = parseDouble(upload);
                    
                    showRecommendation(pingMs, jitterMs, dlMbps, ulMbps);
                } catch (Exception e) {
                    Toast.makeText(SpeedTestActivity.this, "Ошибка обработки результатов", Toast.LENGTH_SHORT).show();
                }
            });
        }
        
        /**
         * Everything except digits and dots is stripped: "12.5 ms" parses as 12.5 and "-3" as 3.
         * An empty result, several dots or a null input throws, and the catch returns 0.
         */
        private double parseDouble(String s) {
            try {
                // Убираем нечисловые символы кроме точки
                String clean = s.replaceAll("[^0-9.]", "");
                return Double.parseDouble(clean);
            } catch (Exception e) {
                return 0;
            }
        }
    }

    private void showRecommendation(double ping, double jitter, double download, double upload) {
        String quality;
        String recommendation;
        String resolution;
        String fps;
        String bitrate;
        
        // Расчёт качества
        String warning = "";
        // The jitter warning is decided before the tier and stays in any tier; the value shown is
        // truncated, so 34.9 displays as 34.
        if (jitter > 30) {
            warning = "\n\n⚠️ Высокий jitter (" + (int)jitter + "ms). Возможны фризы.\nРекомендуем кабель или 5GHz Wi-Fi.";
        }
        
        // Tiers are tried in order, and all three strict conditions must hold. Ping 40, jitter 8
        // and download 60 fail the first tier on ping and land in the second; a ping of exactly 30
        // also fails the first.
        if (ping < 30 && jitter < 5 && download > 50) {
            quality = "🟢 Отличное";
            recommendation = "Ваше соединение идеально для CloudPlay!";
            resolution = "до 4K";
            fps = "до 120";
            bitrate = "до 80 Мбит/с";
        } else if (ping < 50 && jitter < 10 && download > 30) {
            quality = "🟢 Хорошее";
            recommendation = "Ваше соединение отлично подходит для CloudPlay!";
            resolution = "до 1080p";
            fps = "до 120";
            bitrate = "до 50 Мбит/с";
        } else if (ping < 80 && jitter < 20 && download > 15) {
            quality = "🟡 Среднее";
            recommendation = "Соединение подходит для комфортной игры.";
            resolution = "до 1080p";
            fps = "до 60";
            bitrate = "до 30 Мбит/с";
        } else {
            quality = "🔴 Слабое";
            recommendation = "Возможны задержки. Рекомендуем улучшить соединение.";
            resolution = "до 720p";
            fps = "до 30";
            bitrate = "до 15 Мбит/с";
            
            // The generic tip is added only in the weakest tier and only without a jitter warning,
            // so at most one extra note ever appears.
            if (warning.isEmpty()) {
                warning = "\n\n💡 Совет: подключитесь к 5GHz Wi-Fi или используйте кабель.";
            }
        }
        
        // %.0f rounds each number to a whole value; the recommendation and any warning are joined
        // at the end.
        String message = String.format(
            "📊 Результаты теста\n\n" +
            "Пинг: %.0f ms\n" +
            "Jitter: %.0f ms\n" +
            "Скорость: %.0f Мбит/с\n\n" +
            "Качество соединения: %s\n\n" +
            "📋 Рекомендации:\n" +
            "• Разрешение: %s\n" +
            "• FPS: %s\n" +
            "• Битрейт: %s\n\n" +
            "%s%s",
            ping, jitter, download, quality, resolution, fps, bitrate, recommendation, warning
        );
        
        // Сохраняем что тест пройден
        prefs.edit().putBoolean("speedtest_completed", true).apply();
        
        // The dialog cannot be dismissed by back or an outside tap, so OK is the only way out, and
        // it closes the activity.
        new AlertDialog.Builder(this, R.style.CloudPlayDialog)
            .setTitle("🚀 Тест скорости")
            .setMessage(message)
            .setPositiveButton("OK", (dialog, which) -> finish())
            .setCancelable(false)
            .show();
    }

    @Override
    public void onBackPressed() {
        // Back first steps through the WebView's own page history and leaves the screen only when
        // none is left.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
