/*
 * Shows three notification switches for the account, loads their values from the server and sends
 * all three back whenever the user flips any of them. The username and password come from the
 * CloudPlayPrefs preferences and go to one CloudPlayApi instance, which both the load and the save
 * use. While loading, the spinner replaces the settings container, and both callbacks swap them
 * back. The code sets switches only inside an isUpdating window, which keeps those changes from
 * being sent to the server as a save.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import com.limelight.R;

import org.json.JSONObject;

public class NotificationSettingsActivity extends Activity {

    private CloudPlayApi api;
    private ProgressBar loading;
    private View settingsContainer;
    private Switch switchQueue, switchNews, switchPromo;
    /**
     * True only while the code itself sets the switches; the listeners check it so that loaded or
     * default values are not sent back as a save.
     */
    private boolean isUpdating = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_settings);

        loading = findViewById(R.id.loading);
        settingsContainer = findViewById(R.id.settings_container);
        switchQueue = findViewById(R.id.switch_queue);
        switchNews = findViewById(R.id.switch_news);
        switchPromo = findViewById(R.id.switch_promo);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        SharedPreferences p = getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE);
        api = new CloudPlayApi();
        // Missing keys give empty strings, which are passed on unchanged.
        api.setCredentials(p.getString("username", ""), p.getString("password", ""));

        // Слушатели переключателей
        switchQueue.setOnCheckedChangeListener((btn, checked) -> {
            // Each listener saves all three current states, not just the one that changed.
            if (!isUpdating) saveSettings();
        });

        switchNews.setOnCheckedChangeListener((btn, checked) -> {
            if (!isUpdating) saveSettings();
        });

        switchPromo.setOnCheckedChangeListener((btn, checked) -> {
            if (!isUpdating) saveSettings();
        });

        // Загрузка текущих настроек
        loadSettings();
    }

    private void loadSettings() {
        loading.setVisibility(View.VISIBLE);
        settingsContainer.setVisibility(View.GONE);

        api.getNotificationSettings(new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                loading.setVisibility(View.GONE);
                settingsContainer.setVisibility(View.VISIBLE);

                try {
                    // When data is absent nothing is set, so the switches keep their layout state.
                    JSONObject data = response.optJSONObject("data");
                    if (data != null) {
                        isUpdating = true;
                        // Missing keys fall back to queue on, news on and promo off, the same
                        // defaults the failure paths use.
                        switchQueue.setChecked(data.optBoolean("queue", true));
                        switchNews.setChecked(data.optBoolean("news", true));
                        switchPromo.setChecked(data.optBoolean("promo", false));
                        isUpdating = false;
                    }
                } catch (Exception e) {
                    // Устанавливаем дефолтные значения
                    isUpdating = true;
                    switchQueue.setChecked(true);
                    switchNews.setChecked(true);
                    switchPromo.setChecked(false);
                    isUpdating = false;
                }
            }

            @Override
            public void onError(String error) {
                // A failed load still reveals the switches, filled with defaults, so a later
                // toggle saves those defaults together with the change.
                loading.setVisibility(View.GONE);
                settingsContainer.setVisibility(View.VISIBLE);

                // Устанавливаем дефолтные значения
                isUpdating = true;
                switchQueue.setChecked(true);
                switchNews.setChecked(true);
                switchPromo.setChecked(false);
                isUpdating = false;
            }
        });
    }

    private void saveSettings() {
        boolean queue = switchQueue.isChecked();
        boolean news = switchNews.isChecked();
        boolean promo = switchPromo.isChecked();

        // The spinner and isUpdating are not touched here; the switches keep the user's values
        // whatever the result, and a failure only shows the error text in a toast.
        api.updateNotificationSettings(queue, news, promo, new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Toast.makeText(NotificationSettingsActivity.this,
                    "✅ Сохранено", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(NotificationSettingsActivity.this,
                    "❌ Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
