/*
 * Loads the profile's names into two fields when opened and posts the trimmed edits back, closing
 * only when the save succeeds. Its own CloudPlayApi instance is given the stored username and
 * password, or empty strings when none are stored. A failed load or save shows a toast and leaves
 * the fields as they are.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import com.limelight.R;

import org.json.JSONObject;

/**
 * Shows the profile's first and last name and saves them; the profile tab reloads them on return.
 */
public class EditProfileActivity extends Activity {

    private CloudPlayApi api;
    private EditText firstNameInput, lastNameInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        firstNameInput = findViewById(R.id.firstNameInput);
        lastNameInput = findViewById(R.id.lastNameInput);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        findViewById(R.id.saveButton).setOnClickListener(v -> saveProfile());

        SharedPreferences p = getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE);
        api = new CloudPlayApi();
        // Must run before profile() below, because request captures the credentials at the moment
        // it is called.
        api.setCredentials(p.getString("username", ""), p.getString("password", ""));

        api.profile(new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Expects the names under a "data" object; without it the fields keep their layout
                // contents.
                JSONObject data = response.optJSONObject("data");
                if (data != null) {
                    // JSON null comes back from optString as the text "null".
                    firstNameInput.setText(data.isNull("first_name") ? "" : data.optString("first_name"));
                    lastNameInput.setText(data.isNull("last_name") ? "" : data.optString("last_name"));
                }
            }

            @Override
            public void onError(String error) {
                Toast.makeText(EditProfileActivity.this, "❌ Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void saveProfile() {
        // Both are trimmed, and empty names are sent as empty strings rather than left out.
        String firstName = firstNameInput.getText().toString().trim();
        String lastName = lastNameInput.getText().toString().trim();
        api.updateProfile(firstName, lastName, new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Toast.makeText(EditProfileActivity.this, "✅ Профиль сохранён", Toast.LENGTH_SHORT).show();
                // Only a successful save closes the screen; on error the user's input stays for
                // another try.
                finish();
            }

            @Override
            public void onError(String error) {
                Toast.makeText(EditProfileActivity.this, "❌ Ошибка: " + error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
