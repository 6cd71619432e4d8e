/*
 * Lets the user change the account password from a hidden two-field form. Tapping the change
 * button swaps it for the form, and savePassword checks the entries locally before calling
 * CloudPlayApi.changePassword. The API client gets its credentials from the CloudPlayPrefs file
 * when the screen is created. On success the new password is written back to that file and to the
 * client, so later calls in this screen use it. Save and cancel are disabled while a request is
 * pending, and both callbacks enable them again.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.limelight.R;

import org.json.JSONObject;

public class SecurityActivity extends Activity {

    /**
     * The change button and the form swap visibility: whenever one is shown the other is gone.
     */
    private View btnChangePassword;
    private View passwordForm;
    private EditText inputNewPassword;
    private EditText inputConfirmPassword;
    private Button btnCancel;
    private Button btnSave;

    private CloudPlayApi api;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_security);

        btnChangePassword = findViewById(R.id.btn_change_password);
        passwordForm = findViewById(R.id.password_form);
        inputNewPassword = findViewById(R.id.input_new_password);
        inputConfirmPassword = findViewById(R.id.input_confirm_password);
        btnCancel = findViewById(R.id.btn_cancel);
        btnSave = findViewById(R.id.btn_save);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());

        prefs = getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE);
        api = new CloudPlayApi();
        // Missing stored values fall back to empty strings, so the client is still built and
        // called with empty credentials.
        api.setCredentials(prefs.getString("username", ""), prefs.getString("password", ""));

        // Показать форму смены пароля
        btnChangePassword.setOnClickListener(v -> {
            btnChangePassword.setVisibility(View.GONE);
            passwordForm.setVisibility(View.VISIBLE);
            inputNewPassword.requestFocus();
        });

        // Отмена
        btnCancel.setOnClickListener(v -> {
            passwordForm.setVisibility(View.GONE);
            btnChangePassword.setVisibility(View.VISIBLE);
            // Clearing both fields on cancel means reopening the form always starts blank.
            inputNewPassword.setText("");
            inputConfirmPassword.setText("");
        });

        // Сохранение
        btnSave.setOnClickListener(v -> savePassword());
    }

    private void savePassword() {
        // Both entries are trimmed, so surrounding spaces are never part of the saved password; "
        // ab  " becomes "ab" and fails the length check.
        String newPassword = inputNewPassword.getText().toString().trim();
        String confirmPassword = inputConfirmPassword.getText().toString().trim();

        // Length is checked before the match, so a matching pair of 3 characters reports the
        // length message, not a mismatch.
        if (newPassword.length() < 4) {
            Toast.makeText(this, "Пароль должен быть минимум 4 символа", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(this, "Пароли не совпадают", Toast.LENGTH_SHORT).show();
            return;
        }

        // Disabling both buttons stops a second request and stops cancel from hiding the form
        // while the first is still pending.
        btnSave.setEnabled(false);
        btnCancel.setEnabled(false);
        btnSave.setText("Сохранение...");

        api.changePassword(newPassword, new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Обновляем пароль в настройках
                prefs.edit().putString("password", newPassword).apply();
                // The username is re-read from preferences, so only the password part of the
                // client's credentials changes.
                api.setCredentials(prefs.getString("username", ""), newPassword);
                
                Toast.makeText(SecurityActivity.this, "✅ Пароль успешно изменён", Toast.LENGTH_SHORT).show();
                
                passwordForm.setVisibility(View.GONE);
                btnChangePassword.setVisibility(View.VISIBLE);
                inputNewPassword.setText("");
                inputConfirmPassword.setText("");
                btnSave.setEnabled(true);
                btnCancel.setEnabled(true);
                btnSave.setText("Сохранить");
            }

            @Override
            public void onError(String error) {
                // On failure the form stays open with both entries kept, so the user can retry
                // without retyping.
                Toast.makeText(SecurityActivity.this, "❌ Ошибка: " + error, Toast.LENGTH_SHORT).show();
                btnSave.setEnabled(true);
                btnCancel.setEnabled(true);
                btnSave.setText("Сохранить");
            }
        });
    }
}
