/*
 * Entry screen: when both a stored username and password exist in CloudPlayPrefs it opens the main
 * screen and finishes without inflating its layout. Otherwise it checks the two fields, calls
 * login and, once the server accepts, stores the credentials that the other screens read back for
 * their own requests.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.limelight.R;

import org.json.JSONObject;

// Вход: с сохранёнными данными сразу открывает главный экран
public class CloudPlayLoginActivity extends Activity {

    private EditText usernameInput;
    private EditText passwordInput;
    private Button loginButton;
    private TextView errorText;
    private ProgressBar progressBar;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE);
        // Both values must be present; in this branch the views are never looked up, so login and
        // showError are never reached.
        if (prefs.getString("username", null) != null && prefs.getString("password", null) != null) {
            openMain();
            return;
        }

        setContentView(R.layout.activity_cloudplay_login);
        usernameInput = findViewById(R.id.username_input);
        passwordInput = findViewById(R.id.password_input);
        loginButton = findViewById(R.id.login_button);
        errorText = findViewById(R.id.error_text);
        progressBar = findViewById(R.id.progress_bar);

        loginButton.setOnClickListener(v -> login());
    }

    private void login() {
        // The username is trimmed while the password is used exactly as typed, spaces included.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        if (username.isEmpty()) {
            showError("Введите логин");
            return;
        }
        if (password.isEmpty()) {
            showError("Введите пароль");
            return;
        }

        // The button stays disabled while the request runs, so a second tap cannot start another
        // login; onError turns it back on.
        errorText.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        loginButton.setEnabled(false);

        new CloudPlayApi().login(username, password, new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Saved only after a successful answer; these are the keys the check in onCreate
                // and the other screens read.
                prefs.edit().putString("username", username).putString("password", password).apply();
                openMain();
            }

            @Override
            public void onError(String error) {
                progressBar.setVisibility(View.GONE);
                loginButton.setEnabled(true);
                showError(error);
            }
        });
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing removes this screen, so going back from the main screen does not return to the
        // login form.
        finish();
    }
}
