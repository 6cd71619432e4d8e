/*
 * Handles the profile response for MainActivity. It reads the data object and stores the balance
 * and hourly rate in the activity's fields on the calling thread. On the UI thread it then fills
 * the name, balance, avatar and tariff views and runs checkLowBalance. Missing fields fall back to
 * defaults, and parse errors and failed requests are only logged.
 */
package com.limelight.cloudplay;

import android.util.Log;

import org.json.JSONObject;

// Загрузка профиля и баланса
class ProfileCallback implements CloudPlayApi.ApiCallback {

    final MainActivity activity;

    ProfileCallback(MainActivity ctx) {
        this.activity = ctx;
    }

    @Override
    public void onSuccess(JSONObject data) {
        try {
            JSONObject userData = data.optJSONObject("data");
            if (userData != null) {
                String firstName = userData.optString("first_name", "");
                String lastName = userData.optString("last_name", "");
                String username = userData.optString("username", "User");
                double balance = userData.optDouble("balance", 0);
                String tariff = userData.optString("group_name", "");
                // A missing or non-positive rate becomes 10000, e.g. 0 gives 10000; the balance
                // defaults to 0.
                double hourlyRate = userData.optDouble("hourly_rate", 10000);

                // Both fields are written before the runOnUiThread hop, so they are set on
                // whatever thread delivers the callback.
                activity.userBalance = balance;
                activity.hourlyRate = hourlyRate > 0 ? hourlyRate : 10000;

                activity.runOnUiThread(() -> {
                    // Empty names and the literal text null are skipped: first name Ali with an
                    // empty last name gives Ali, and when both are skipped the username is shown
                    // (User if absent).
                    String displayName = (firstName != null && !firstName.isEmpty() && !"null".equals(firstName))
                            ? firstName : "";
                    if (lastName != null && !lastName.isEmpty() && !"null".equals(lastName)) {
                        displayName += (displayName.isEmpty() ? "" : " ") + lastName;
                    }
                    if (displayName.isEmpty()) {
                        displayName = username;
                    }
                    activity.profileUsername.setText(displayName);
                    // Grouped with no decimals under the default locale: 125000.6 prints as
                    // 125,001 сум in an English locale.
                    activity.profileBalance.setText(String.format("%,.0f сум", balance));

                    // The initial comes from firstName whenever it is non-empty; otherwise the
                    // avatar keeps its previous text.
                    if (firstName.length() > 0) {
                        activity.profileAvatar.setText(String.valueOf(firstName.charAt(0)).toUpperCase());
                    }

                    // Тариф
                    if (!tariff.isEmpty()) {
                        activity.profileTariffBadge.setText(tariff);
                        // Removes the three listed substrings, so the stat shows the tariff
                        // without its prefix while the badge keeps the full name.
                        String shortTariff = tariff
                                .replace("CloudPlay ", "")
                                .replace("CloudpPlay ", "")
                                .replace("Cloudp", "");
                        activity.statTariff.setText(shortTariff);
                    }

                    // Проверить баланс
                    activity.checkLowBalance();
                });
            }
        } catch (Exception e) {
            Log.e("MainActivity", "Profile parse error: " + e.getMessage());
        }
    }

    @Override
    public void onError(String error) {
        Log.e("MainActivity", "Profile error: " + error);
    }
}
