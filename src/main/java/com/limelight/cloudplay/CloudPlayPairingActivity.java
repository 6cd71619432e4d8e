/*
 * Clears every saved computer from the local database, reads a host address and two ports from the
 * launch intent, then binds to ComputerManagerService. Once the binder arrives, a background
 * thread adds that host as a manually entered computer and posts progress back to the UI thread.
 * After either add result it waits briefly, stores the host in preferences and opens PcView; an
 * exception instead shows a retry button that starts a fresh worker. A volatile stop flag plus
 * thread interrupt lets service disconnection and onDestroy keep the worker from touching the
 * screen afterwards.
 */
package com.limelight.cloudplay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.PcView;
import com.limelight.R;
import com.limelight.computers.ComputerManagerService;
import com.limelight.nvstream.http.ComputerDetails;

/**
 * Activity for CloudPlay pairing that auto-connects to the given host
 */
public class CloudPlayPairingActivity extends Activity {

    private TextView statusText;
    private TextView pinText;
    private ProgressBar progressBar;
    private Button retryButton;

    /**
     * Bound to the main looper so delayed navigation runs on the UI thread; onDestroy removes
     * everything posted here.
     */
    private Handler mainHandler;
    /**
     * Set in onServiceConnected and cleared on disconnect; the worker calls it directly, which is
     * why the worker is only started from onServiceConnected or from retry.
     */
    private ComputerManagerService.ComputerManagerBinder managerBinder;

    private String ipAddress;
    private int port;
    /**
     * HTTPS port used for pairing; defaults to one above the main port, e.g. 47989 gives 47990.
     */
    private int pinPort;

    /**
     * Written on the UI thread and read on the worker, hence volatile; once true, the worker skips
     * every later UI update.
     */
    private volatile boolean shouldStop = false;
    private Thread addThread;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            managerBinder = ((ComputerManagerService.ComputerManagerBinder) binder);
            Log.d("CloudPlayPairing", "ComputerManagerService connected");

            // Start adding computer when service is connected
            startAddThread();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Stops the worker before dropping the binder it uses.
            joinAddThread();
            managerBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloudplay_pairing);

        statusText = findViewById(R.id.status_text);
        pinText = findViewById(R.id.pin_text);
        progressBar = findViewById(R.id.progress_bar);
        retryButton = findViewById(R.id.retry_button);

        mainHandler = new Handler(Looper.getMainLooper());

        // Clear all cached computers before new connection
        clearAllComputers();

        // Get IP and port from intent
        ipAddress = getIntent().getStringExtra("ip_address");
        port = getIntent().getIntExtra("port", 47989);
        pinPort = getIntent().getIntExtra("pin_port", port + 1);

        // Finishing here returns before bindService, so no worker ever starts for this launch.
        if (ipAddress == null || ipAddress.isEmpty()) {
            Toast.makeText(this, "IP address not provided", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Setup retry button
        retryButton.setOnClickListener(v -> {
            retryButton.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            startAddThread();
        });
        retryButton.setVisibility(View.GONE);

        // Start connection process
        String fullAddress = ipAddress + ":" + port;
        statusText.setText("Ulanilmoqda: " + fullAddress);
        Log.d("CloudPlayPairing", "Connecting to: " + fullAddress + " (PIN port: " + pinPort + ")");

        // Bind to ComputerManagerService
        Intent bindIntent = new Intent(this, ComputerManagerService.class);
        // The add only begins when onServiceConnected fires, not here.
        bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    private void startAddThread() {
        // Reset so a retry after an earlier stop is not silently suppressed.
        shouldStop = false;

        addThread = new Thread(this::doAddComputer);
        addThread.setName("CloudPlay-AddComputer");
        addThread.start();
    }

    private void joinAddThread() {
        shouldStop = true;
        if (addThread != null) {
            addThread.interrupt();
            try {
                // Waits at most one second; a worker still blocked after that keeps running, but
                // the stop flag keeps it from updating the screen.
                addThread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt status that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            addThread = null;
        }
    }

    private void doAddComputer() {
        runOnUiThread(() -> {
            statusText.setText("Подключение...");
            progressBar.setVisibility(View.VISIBLE);
        });

        try {
            // Create ComputerDetails for manual add
            ComputerDetails computerDetails = new ComputerDetails();
            computerDetails.manualAddress = new ComputerDetails.AddressTuple(ipAddress, port);
            computerDetails.httpsPort = pinPort;

            Log.d("CloudPlayPairing", "Adding computer: " + ipAddress + ":" + port + " (HTTPS: " + pinPort + ")");

            // Add computer
            boolean addResult = managerBinder.addComputerBlocking(computerDetails);
            Log.d("CloudPlayPairing", "addComputerBlocking result: " + addResult);

            // Checked after the blocking call because the activity may have been torn down while
            // it ran.
            if (shouldStop) {
                return;
            }

            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                // Both results lead to PcView; only the message and the delay (1000 versus 1500
                // ms) differ.
                if (addResult) {
                    statusText.setText("Компьютер подключен!");
                    mainHandler.postDelayed(this::proceedToPcView, 1000);
                } else {
                    // addResult can be false if computer already exists
                    statusText.setText("Компьютер уже подключен");
                    Log.w("CloudPlayPairing", "addComputerBlocking returned false");
                    mainHandler.postDelayed(this::proceedToPcView, 1500);
                }
            });

        } catch (InterruptedException e) {
            // An interrupt comes from joinAddThread during teardown, so no retry button is shown.
            Log.e("CloudPlayPairing", "Interrupted while adding computer");
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            Log.e("CloudPlayPairing", "Error adding computer: " + e.getMessage(), e);
            if (shouldStop) {
                return;
            }

            // Shows the exception message and a retry button, which starts a new worker with the
            // same address and ports.
            runOnUiThread(() -> {
                progressBar.setVisibility(View.GONE);
                statusText.setText("Xatolik: " + e.getMessage());
                retryButton.setVisibility(View.VISIBLE);
            });
        }
    }

    private void proceedToPcView() {
        Log.d("CloudPlayPairing", "Proceeding to PcView");

        // Save to preferences
        SharedPreferences prefs = getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE);
        prefs.edit()
                .putString("last_pc_ip", ipAddress)
                .putInt("last_pc_port", port)
                .apply();

        // Go to main PC view
        Intent intent = new Intent(this, PcView.class);
        // Returns to an existing PcView in the task, if one is present, instead of stacking a new
        // copy above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending move to PcView, so that nothing is launched or stored after the screen is gone.
        mainHandler.removeCallbacksAndMessages(null);
        // Stops the worker after pending navigation is dropped, so neither a late callback nor the
        // worker can act on a destroyed activity.
        joinAddThread();
        try {
            // Throws if the service was never bound, as after the missing-address early finish;
            // the catch absorbs that.
            unbindService(serviceConnection);
        } catch (Exception e) {
            // Service might already be unbound
        }
    }

    /**
     * Clears all saved/cached computers from the database.
     * Called before adding a new CloudPlay connection.
     */
    private void clearAllComputers() {
        // Any failure is only logged, so onCreate carries on with whatever computers remain.
        try {
            com.limelight.computers.ComputerDatabaseManager dbManager =
                    new com.limelight.computers.ComputerDatabaseManager(this);

            java.util.List<ComputerDetails> computers = dbManager.getAllComputers();
            for (ComputerDetails computer : computers) {
                // Deletes each stored entry one by one.
                dbManager.deleteComputer(computer);
                Log.d("CloudPlayPairing", "Deleted cached computer: " + computer.name);
            }
        } catch (Exception e) {
            Log.e("CloudPlayPairing", "Failed to clear computers: " + e.getMessage());
        }
    }
}
