package com.limelight.cloudplay;

import org.json.JSONObject;

// SKELETON (compile only): issue 3 fills it.
public class CloudPlayApi {
    public interface ApiCallback {
        void onSuccess(JSONObject response);
        void onError(String error);
    }
    public void setCredentials(String username, String password) {}
    public void login(String username, String password, ApiCallback cb) {}
    public void profile(ApiCallback cb) {}
    public void updateProfile(String firstName, String lastName, ApiCallback cb) {}
    public void getReports(ApiCallback cb) {}
    public void getGames(ApiCallback cb) {}
    public void getNews(ApiCallback cb) {}
    public void getTariffs(ApiCallback cb) {}
    public void tariffs(ApiCallback cb) {}
    public void changeTariff(int groupId, ApiCallback cb) {}
    public void switchTariff(int groupId, ApiCallback cb) {}
    public void status(ApiCallback cb) {}
    public void queue(ApiCallback cb) {}
    public void unpin(ApiCallback cb) {}
    public void getNotificationSettings(ApiCallback cb) {}
    public void updateNotificationSettings(boolean queue, boolean news, boolean promo, ApiCallback cb) {}
    public void changePassword(String newPassword, ApiCallback cb) {}
    public void getSessions(ApiCallback cb) {}
}
