/*
 * Each public method names one endpoint and feeds request, which captures the credentials at call
 * time, runs the exchange on a shared pool and posts one callback, success or error, to the main
 * thread. Credentials belong to the instance and are empty until setCredentials or login, so
 * screens create their own instance and load the stored username and password into it. tariffs and
 * switchTariff only forward to getTariffs and changeTariff.
 */
package com.limelight.cloudplay;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

/**
 * Клиент API сервиса: JSON по HTTP, логин и пароль (Basic) в каждом запросе.
 * Запросы идут в фоновом потоке, оба колбэка приходят в главный поток.
 */
public class CloudPlayApi {
    /**
     * Static, so every instance shares at most three concurrent requests and further ones wait in
     * the queue; daemon threads do not keep the process alive.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "CloudPlayApi");
        t.setDaemon(true);
        return t;
    });

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String username = "";
    private String password = "";

    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }

    public void setCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void login(String username, String password, ApiCallback cb) {
        // The credentials are set before the request goes out and stay set even when the login
        // fails.
        setCredentials(username, password);
        request("POST", "/api/login", cb);
    }

    public void profile(ApiCallback cb) { request("GET", "/api/profile", cb); }

    public void updateProfile(String firstName, String lastName, ApiCallback cb) {
        request("POST", "/api/profile", cb, "first_name", firstName, "last_name", lastName);
    }

    public void getReports(ApiCallback cb) { request("GET", "/api/reports", cb); }

    public void getGames(ApiCallback cb) { request("GET", "/api/games", cb); }

    public void getNews(ApiCallback cb) { request("GET", "/api/news", cb); }

    public void getTariffs(ApiCallback cb) { request("GET", "/api/tariffs", cb); }

    public void tariffs(ApiCallback cb) { getTariffs(cb); }

    public void changeTariff(int groupId, ApiCallback cb) {
        request("POST", "/api/tariffs/change", cb, "group_id", groupId);
    }

    public void switchTariff(int groupId, ApiCallback cb) { changeTariff(groupId, cb); }

    public void status(ApiCallback cb) { request("GET", "/api/status", cb); }

    public void queue(ApiCallback cb) { request("POST", "/api/queue", cb); }

    public void unpin(ApiCallback cb) { request("POST", "/api/unpin", cb); }

    public void getNotificationSettings(ApiCallback cb) { request("GET", "/api/notifications", cb); }

    public void updateNotificationSettings(boolean queue, boolean news, boolean promo, ApiCallback cb) {
        request("POST", "/api/notifications", cb, "queue", queue, "news", news, "promo", promo);
    }

    public void changePassword(String newPassword, ApiCallback cb) {
        request("POST", "/api/password", cb, "password", newPassword);
    }

    public void getSessions(ApiCallback cb) { request("GET", "/api/sessions", cb); }

    /**
     * Sends one request with the body built from name/value pairs. A failed connection, an HTTP
     * error or an answer with "success": false or "status": "error" goes to onError, with the
     * server's "message" when it has one.
     */
    private void request(String method, String path, ApiCallback cb, Object... fields) {
        // The header is built on the calling thread, so a later setCredentials does not change a
        // request that is already queued.
        String auth = "Basic " + Base64.getEncoder().encodeToString(
                (username + ":" + password).getBytes(StandardCharsets.UTF_8));
        executor.execute(() -> {
            JSONObject answer = null;
            String error = null;
            try {
                // The base URL can be replaced through the cloudplay.api.url system property; the
                // path is appended as is, giving base + "/api/games" for getGames.
                String base = System.getProperty("cloudplay.api.url", "https://api.service.example");
                HttpURLConnection conn = (HttpURLConnection) new URL(base + path).openConnection();
                conn.setRequestMethod(method);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(15000);
                conn.setRequestProperty("Authorization", auth);
                conn.setRequestProperty("Accept", "application/json");
                if (fields.length > 0) {
                    JSONObject body = new JSONObject();
                    // fields alternate name and value, names as Strings: ("group_id", 5) becomes
                    // {"group_id":5}.
                    for (int i = 0; i < fields.length; i += 2) body.put((String) fields[i], fields[i + 1]);
                    // A body and content type are only sent when fields were given; the GET calls
                    // pass none.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = conn.getResponseCode();
                // For codes 400 and above the body comes from the error stream, which can be null
                // and then gives empty text.
                InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
                String text = in == null ? "" : new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .lines().collect(Collectors.joining("\n"));
                conn.disconnect();
                // Only text that starts with "{" is parsed; anything else, empty included, leaves
                // answer null, so a 502 with an HTML page is reported as "HTTP 502".
                answer = text.trim().startsWith("{") ? new JSONObject(text) : null;
                // A 200 with {"success": false, "message": "x"} yields the error "x"; a missing
                // success field counts as true and a missing status as not "error".
                if (answer == null || code >= 400 || !answer.optBoolean("success", true)
                        || "error".equals(answer.optString("status"))) {
                    error = answer != null && answer.has("message") ? answer.optString("message") : "HTTP " + code;
                }
            } catch (Exception e) {
                // Every exception, JSON parse errors included, is reported as a failed connection
                // with its message.
                error = "Нет связи с сервером: " + e.getMessage();
            }
            JSONObject result = answer;
            String failure = error;
            // Both callbacks run on the main thread, so screens can touch their views in them
            // directly.
            mainHandler.post(() -> {
                if (failure == null) cb.onSuccess(result);
                else cb.onError(failure);
            });
        });
    }
}
