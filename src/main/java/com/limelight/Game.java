package com.limelight;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.limelight.binding.PlatformBinding;
import com.limelight.computers.ComputerDatabaseManager;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvApp;
import com.limelight.nvstream.http.NvHTTP;

import java.io.IOException;
import java.security.cert.X509Certificate;

/**
 * The stream screen: asks the host to launch the app and shows the session's state where the video
 * would be (decoding the host's video, audio and input is a renderer and a device, not rebuilt).
 * Leaving it ends the app on the host and records the session's end for the home card.
 */
public class Game extends Activity {
    private NvHTTP http;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        TextView statusText = findViewById(R.id.status_text);
        statusText.setText(R.string.conn_establishing_msg);

        Intent intent = getIntent();
        String uuid = intent.getStringExtra("uuid");
        X509Certificate serverCert = null;
        for (ComputerDetails c : new ComputerDatabaseManager(this).getAllComputers()) {
            if (uuid != null && uuid.equals(c.uuid)) serverCert = c.serverCert;
        }
        http = new NvHTTP(new ComputerDetails.AddressTuple(intent.getStringExtra("host"), intent.getIntExtra("port", 0)),
                intent.getIntExtra("https_port", 0), null, serverCert, PlatformBinding.getCryptoProvider(this));
        NvApp app = new NvApp(intent.getStringExtra("app_name"), intent.getIntExtra("app_id", 0), false);

        new Thread(() -> {
            String state;
            try {
                state = http.launchApp(app) ? "Сессия активна: " + app.getAppName() : getString(R.string.conn_error_msg);
            } catch (IOException e) {
                state = getString(R.string.conn_error_msg) + ": " + e.getMessage();
            }
            String shown = state;
            runOnUiThread(() -> statusText.setText(shown));
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE).edit()
                .putBoolean("session_ended", true)
                .putLong("session_ended_time", System.currentTimeMillis())
                .apply();
        new Thread(() -> {
            try {
                http.quitApp();
            } catch (IOException e) {
                Log.e("Game", "quitApp: " + e.getMessage());
            }
        }).start();
    }
}
