/*
 * Runs a cloud-play session from the user's point of view: it joins a remote queue, polls the
 * queue status every three seconds, and once a host is approved it registers that host locally and
 * opens the PC list. An optional path shows a random four-digit PIN, pairs over NvHTTP while the
 * same PIN is posted to the host's /api/pin, and on success starts the "Desktop" app straight
 * away. Stored credentials, the handler-driven poll loop, the bound ComputerManagerService binder
 * and the host fields pcIp/pcPort/pinPort are shared across these steps. A background pairing step
 * runs only while isPairing is false.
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
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.limelight.PcView;
import com.limelight.R;
import com.limelight.binding.PlatformBinding;
import com.limelight.computers.ComputerDatabaseManager;
import com.limelight.computers.ComputerManagerService;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvApp;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.http.PairingManager;
import com.limelight.utils.ServerHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.List;

import org.json.JSONObject;

/**
 * Steps are chained through callbacks and delayed posts on one main-thread Handler, so stopping
 * the poll loop also drops any pending pairing or launch posts.
 */
public class CloudPlayQueueActivity extends Activity {

    /**
     * Made in onCreate before any request; setCredentials must run on it before queue, status,
     * unpin, tariffs or switchTariff are called.
     */
    private CloudPlayApi api;
    /**
     * Bound to the main looper, so every delayed post here (polls, pairing start, launch, PcView
     * fallback) runs on the UI thread.
     */
    private Handler handler;

    private TextView statusText;
    private TextView queuePositionText;
    private TextView pinText;
    private Button cancelButton;
    private Button skipQueueButton;
    private Button startButton;

    /**
     * Gates the poll loop: pollStatus and schedulePoll do nothing while it is false, so clearing
     * it ends polling after any request already in flight.
     */
    private boolean isPolling = false;
    /**
     * Keeps a second "approved" status from starting startPairing again while the first run is
     * still working; the error paths clear it so a later attempt can run.
     */
    private boolean isPairing = false;

    /**
     * Host address taken from the "approved" status with any ":port" suffix removed; startPairing
     * sets it, and doPairing and goToPcView read it.
     */
    private String pcIp;

    /**
     * Host HTTP port, from the "port" field or the address suffix; 47989 when neither gives one.
     */
    private int pcPort;

    /**
     * Always pcPort + 1, e.g. 47989 gives 47990; it is used both as the HTTPS port given to NvHTTP
     * and as the port for /api/pin.
     */
    private int pinPort;
    /**
     * Written on the startPairing worker thread and later read by doPairing and launchDesktop; a
     * successful pairing writes its PAIRED state back to the database.
     */
    private ComputerDetails connectedComputer;

    /**
     * Null until onServiceConnected runs and again after a disconnect; startPairing skips adding
     * the host and launchDesktop falls back to PcView when it is null.
     */
    private ComputerManagerService.ComputerManagerBinder managerBinder;

    /**
     * Only keeps or clears the binder; nothing waits on the connection, so code that reads
     * managerBinder must cope with it still being null.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            managerBinder = (ComputerManagerService.ComputerManagerBinder) service;
            android.util.Log.d("CloudPlayQueue", "ComputerManagerService connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            managerBinder = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloudplay_queue);

        statusText = findViewById(R.id.status_text);
        queuePositionText = findViewById(R.id.queue_position_text);
        pinText = findViewById(R.id.pin_text);
        cancelButton = findViewById(R.id.cancel_button);
        skipQueueButton = findViewById(R.id.skip_queue_button);
        startButton = findViewById(R.id.start_button);

        api = new CloudPlayApi();
        handler = new Handler(Looper.getMainLooper());

        // Bind to ComputerManagerService
        bindService(new Intent(this, ComputerManagerService.class),
                serviceConnection, BIND_AUTO_CREATE);

        // Credentials come from the same private preferences file that startPairing later writes
        // the last host to; if either value is missing the user is sent to login and this screen
        // closes before any queue work starts.
        SharedPreferences prefs = getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE);
        String user = prefs.getString("username", null);
        String pass = prefs.getString("password", null);
        if (user != null && pass != null) {
            api.setCredentials(user, pass);
        } else {
            // The service is already bound at this point; the unbind in onDestroy still covers it
            // when finish() runs here.
            startActivity(new Intent(this, CloudPlayLoginActivity.class));
            finish();
            return;
        }

        // Polling stops first so no further status response can start pairing while the unpin
        // request is still pending.
        cancelButton.setOnClickListener(v -> {
            stopPolling();
            cancelQueue();
        });

        skipQueueButton.setOnClickListener(v -> showNoQueueTariffsDialog());
        // Kept hidden until a "pending" status reports can_skip_queue as true.
        skipQueueButton.setVisibility(View.GONE);

        startButton.setOnClickListener(v -> {
            onStartButtonClick();
        });
        // startButton and pinText start hidden; onStartButtonClick hides startButton again and
        // shows the PIN.
        startButton.setVisibility(View.GONE);

        pinText.setVisibility(View.GONE);

        // Clear database
        clearAllComputers();

        // Saved computers are cleared just before this, so the only entry the database holds
        // afterwards is the host that startPairing adds.
        joinQueue();
    }

    /**
     * When queue succeeds, the first status request is sent at once and no 3 s wait comes first;
     * on error only the status text changes and no retry is made.
     */
    private void joinQueue() {
        updateStatus("Подключение...");
        api.queue(new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                android.util.Log.d("CloudPlayQueue", "Queue response: " + response.toString());
                startPolling();
            }

            @Override
            public void onError(String error) {
                updateStatus("Ошибка: " + error);
            }
        });
    }

    private void startPolling() {
        isPolling = true;
        pollStatus();
    }

    /**
     * removeCallbacksAndMessages(null) empties the whole shared handler, so pending delayed
     * doPairing, launchDesktop and goToPcView posts are cancelled along with the next poll.
     */
    private void stopPolling() {
        isPolling = false;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * A single round of the poll loop: each response ends either in schedulePoll, which re-arms
     * this method after 3 s, or in a terminal branch that does not re-arm it.
     */
    private void pollStatus() {
        if (!isPolling) return;

        api.status(new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                handleStatusResponse(response);
            }

            @Override
            public void onError(String error) {
                android.util.Log.e("CloudPlayQueue", "Status error: " + error);
                // Network errors never end the loop; the request is simply repeated after the
                // usual delay.
                schedulePoll();
            }
        });
    }

    /**
     * Acts on the status field: "pending" and unknown values keep polling, "approved" with a ready
     * host moves on to pairing, and "finished" stops re-arming the poll without clearing
     * isPolling.
     */
    private void handleStatusResponse(JSONObject response) {
        try {
            String status = response.optString("status", "");
            android.util.Log.d("CloudPlayQueue", "Status: " + status);

            switch (status) {
                case "pending":
                    // A missing queue_position shows as 0.
                    int position = response.optInt("queue_position", 0);
                    updateStatus("В очереди: " + position);
                    queuePositionText.setText("Скоро слот будет готов");
                    queuePositionText.setVisibility(View.VISIBLE);

                    boolean canSkip = response.optBoolean("can_skip_queue", false);
                    skipQueueButton.setVisibility(canSkip ? View.VISIBLE : View.GONE);

                    schedulePoll();
                    break;

                case "approved":
                    String ip = response.optString("ip_address", null);
                    boolean psActive = response.optBoolean("ps_active", false);

                    int port = response.optInt("port", 47989);
                    if (ip != null && ip.contains(":")) {
                        String[] parts = ip.split(":");
                        ip = parts[0];
                        try { port = Integer.parseInt(parts[1]); } catch (Exception e) {}
                    }

                    // Pairing starts only with a non-empty address and ps_active true; a non-null
                    // address without ps_active shows a "preparing" message, and a null address,
                    // or an empty one with ps_active, just polls again.
                    if (ip != null && !ip.isEmpty() && psActive) {
                        stopPolling();
                        queuePositionText.setVisibility(View.GONE);
                        skipQueueButton.setVisibility(View.GONE);
                        startPairing(ip, port);
                    } else if (ip != null && !psActive) {
                        updateStatus("Подготовка компьютера...");
                        schedulePoll();
                    } else {
                        schedulePoll();
                    }
                    break;

                // No schedulePoll here, so the loop ends on this status, although isPolling
                // remains true.
                case "finished":
                    updateStatus("Сессия завершена");
                    queuePositionText.setVisibility(View.GONE);
                    break;

                default:
                    schedulePoll();
                    break;
            }

        } catch (Exception e) {
            android.util.Log.e("CloudPlayQueue", "Parse error: " + e.getMessage());
            schedulePoll();
        }
    }

    private void schedulePoll() {
        if (isPolling) {
            // pollStatus is posted rather than called, so the 3 s gap runs on the main looper and
            // stopPolling can cancel it.
            handler.postDelayed(this::pollStatus, 3000);
        }
    }

    /**
     * Despite its name it does not pair: it saves the host to preferences, adds it through the
     * service on a worker thread, and then opens PcView.
     */
    private void startPairing(String ip, int port) {
        if (isPairing) return;
        isPairing = true;

        pcIp = ip;
        pcPort = port;
        // Example: port 47989 gives pinPort 47990.
        pinPort = port + 1;

        getSharedPreferences("CloudPlayPrefs", MODE_PRIVATE)
                .edit()
                .putString("last_pc_ip", ip)
                .putInt("last_pc_port", port)
                .apply();

        updateStatus("Подключение к серверу...");

        new Thread(() -> {
            try {
                // === ADD TO DATABASE ===
                runOnUiThread(() -> updateStatus("Добавление компьютера..."));

                ComputerDetails details = new ComputerDetails();
                details.manualAddress = new ComputerDetails.AddressTuple(pcIp, pcPort);
                details.httpsPort = pinPort;

                // With no binder yet the add is skipped, and the fallback record built below
                // becomes the only copy of the host.
                if (managerBinder != null) {
                    managerBinder.addComputerBlocking(details);
                }

                // === GET FROM DATABASE ===
                Thread.sleep(500);
                connectedComputer = findComputer(pcIp);

                if (connectedComputer == null) {
                    connectedComputer = new ComputerDetails();
                    connectedComputer.manualAddress = new ComputerDetails.AddressTuple(pcIp, pcPort);
                    connectedComputer.activeAddress = connectedComputer.manualAddress;
                    connectedComputer.httpsPort = pinPort;
                    connectedComputer.name = "CloudPlay";
                    connectedComputer.state = ComputerDetails.State.ONLINE;
                }

                // Fix activeAddress
                if (connectedComputer.activeAddress == null) {
                    connectedComputer.activeAddress = new ComputerDetails.AddressTuple(pcIp, pcPort);
                }

                // Fix port
                if (connectedComputer.httpsPort <= 0) {
                    connectedComputer.httpsPort = pinPort;
                }

                android.util.Log.d("CloudPlayQueue", "PC added, going to PcView");

                // === SHOW PC VIEW ===
                runOnUiThread(() -> {
                    updateStatus("Подключение...");
                    goToPcView();
                });

            } catch (Exception e) {
                android.util.Log.e("CloudPlayQueue", "Pairing error: " + e.getMessage(), e);
                runOnUiThread(() -> updateStatus("Ошибка: " + e.getMessage()));
                // Cleared only on failure; a successful run leaves this activity through
                // goToPcView, which calls finish().
                isPairing = false;
            }
        }).start();
    }

    /**
     * Sets isPairing directly and calls doPairing without checking the flag first, so each click
     * starts a new pairing with a new PIN.
     */
    private void onStartButtonClick() {
        // Hide start button
        startButton.setVisibility(View.GONE);
        queuePositionText.setVisibility(View.GONE);

        // Generate and show PIN
        String pin = String.format("%04d", new SecureRandom().nextInt(10000));
        updateStatus("Введите PIN на компьютере:");
        pinText.setText(pin);
        pinText.setVisibility(View.VISIBLE);

        isPairing = true;
        doPairing(pin);
    }

    /**
     * Depends on pcIp, pcPort, pinPort and connectedComputer having been set by startPairing;
     * after a 500 ms delay on the handler, the network work runs on a new thread.
     */
    private void doPairing(String pin) {
        android.util.Log.d("CloudPlayQueue", "Generated PIN");

        runOnUiThread(() -> updateStatus("Сопряжение..."));

        // Use a handler to add delay before pairing
        handler.postDelayed(() -> {
            new Thread(() -> {
                try {
                    // === CREATE NvHTTP ===
                    ComputerDetails.AddressTuple addr = new ComputerDetails.AddressTuple(pcIp, pcPort);
                    android.util.Log.d("CloudPlayQueue", "Creating NvHTTP: " + pcIp + ":" + pcPort + " HTTPS:" + pinPort);

                    NvHTTP http = new NvHTTP(addr, pinPort, null, null,
                            PlatformBinding.getCryptoProvider(CloudPlayQueueActivity.this));

                    // === GET PAIRING MANAGER ===
                    PairingManager pm = http.getPairingManager();

                    // === GET SERVER INFO ===
                    android.util.Log.d("CloudPlayQueue", "Getting server info...");
                    String serverInfo;
                    try {
                        // Server info is fetched first because pm.pair takes it as input; if it
                        // fails, pairing stops here and the flag is cleared so another try can
                        // run.
                        serverInfo = http.getServerInfo(true);
                        android.util.Log.d("CloudPlayQueue", "Server info received, length: " +
                                (serverInfo != null ? serverInfo.length() : 0));
                    } catch (Exception e) {
                        android.util.Log.e("CloudPlayQueue", "Failed to get server info: " + e.getMessage());
                        runOnUiThread(() -> updateStatus("Сервер недоступен"));
                        isPairing = false;
                        return;
                    }

                    // === SEND PIN TO SUNSHINE (in parallel thread) ===
                    new Thread(() -> {
                        try {
                            Thread.sleep(500);
                            android.util.Log.d("CloudPlayQueue", "Sending PIN to Sunshine...");
                            // pm.pair below blocks the pairing thread, so the PIN has to reach the
                            // host from this separate thread; the 500 ms sleep lets the pairing
                            // request start first, and status updates go through updateStatus,
                            // which switches to the UI thread.
                            sendPin(pcIp, pinPort, pin, this::updateStatus);
                        } catch (InterruptedException e) {
                            android.util.Log.e("CloudPlayQueue", "PIN thread interrupted");
                        }
                    }).start();

                    // === START PAIRING WITH PIN ===
                    android.util.Log.d("CloudPlayQueue", "Starting pairing with PIN");
                    // Any state other than PAIRED takes the failure branch, which shows the state
                    // and clears isPairing.
                    PairingManager.PairState result = pm.pair(serverInfo, pin);

                    android.util.Log.d("CloudPlayQueue", "Pairing result: " + result);

                    if (result == PairingManager.PairState.PAIRED) {
                        android.util.Log.d("CloudPlayQueue", "=== PAIRING SUCCESS ===");

                        // === UPDATE DATABASE ===
                        connectedComputer.pairState = PairingManager.PairState.PAIRED;
                        connectedComputer.activeAddress = addr;
                        connectedComputer.state = ComputerDetails.State.ONLINE;

                        try {
                            ComputerDatabaseManager dbManager = new ComputerDatabaseManager(CloudPlayQueueActivity.this);
                            dbManager.updateComputer(connectedComputer);
                            android.util.Log.d("CloudPlayQueue", "Computer saved to DB");
                        } catch (Exception e) {
                            android.util.Log.w("CloudPlayQueue", "Could not save to DB: " + e.getMessage());
                        }

                        runOnUiThread(() -> {
                            updateStatus("Запуск игры...");
                            pinText.setVisibility(View.GONE);

                            // Go directly to game without PcView
                            handler.postDelayed(() -> {
                                try {
                                    // Posted 1 s after the status text changes; since it goes
                                    // through the shared handler, stopPolling or onDestroy before
                                    // it runs cancels the launch.
                                    launchDesktop();
                                } catch (Exception e) {
                                    android.util.Log.e("CloudPlayQueue", "Launch error: " + e.getMessage(), e);
                                    updateStatus("Ошибка запуска");
                                }
                            }, 1000);
                        });

                    } else {
                        android.util.Log.d("CloudPlayQueue", "Pairing failed: " + result);
                        runOnUiThread(() -> updateStatus("Ошибка сопряжения: " + result));
                        isPairing = false;
                    }

                } catch (Exception e) {
                    // An exception anywhere else in pairing, as opposed to a refused pairing,
                    // sends the user to PcView after 1.5 s instead of reporting an error.
                    android.util.Log.e("CloudPlayQueue", "Pairing exception: " + e.getMessage(), e);
                    runOnUiThread(() -> {
                        updateStatus("Открытие...");
                        pinText.setVisibility(View.GONE);
                        handler.postDelayed(() -> {
                            goToPcView();
                        }, 1500);
                    });
                }
            }).start();
        }, 500);
    }

    /** Gives the PIN to the host's /api/pin over HTTPS on pinPort, reporting each step to status; PcView sends it too. */
    public static void sendPin(String pcIp, int pinPort, String pin, java.util.function.Consumer<String> status) {
        try {
            // The platform checks the host's certificate and name before the PIN and credentials go out.
            String urlStr = "https://" + pcIp + ":" + pinPort + "/api/pin";

            android.util.Log.d("CloudPlayQueue", "=== SENDING PIN ===");
            android.util.Log.d("CloudPlayQueue", "URL: " + urlStr);

            status.accept("Отправка PIN...");

            java.net.URL url = new java.net.URL(urlStr);
            javax.net.ssl.HttpsURLConnection conn = (javax.net.ssl.HttpsURLConnection) url.openConnection();

            String auth = android.util.Base64.encodeToString("admin:YOUR_PASSWORD".getBytes(), android.util.Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + auth);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            String body = "{\"pin\":\"" + pin + "\"}";

            try (OutputStream os = conn.getOutputStream()) {
                os.write(body.getBytes());
            }

            int code = conn.getResponseCode();
            android.util.Log.d("CloudPlayQueue", "PIN response code: " + code);

            // Read response for debugging
            InputStream is = (code >= 200 && code < 300) ?
                    conn.getInputStream() : conn.getErrorStream();
            if (is != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                android.util.Log.d("CloudPlayQueue", "PIN response body: " + sb.toString());
            }

            conn.disconnect();

            boolean pinSent = (code >= 200 && code < 300);
            android.util.Log.d("CloudPlayQueue", "PIN sent successfully: " + pinSent);

            if (pinSent) {
                status.accept("PIN отправлен ✓");
            } else {
                status.accept("PIN не принят: " + code);
            }

        } catch (Exception e) {
            android.util.Log.e("CloudPlayQueue", "sendPin error: " + e.getMessage(), e);
            status.accept("PIN ошибка: " + e.getMessage());
        }
    }

    /**
     * Returns the first saved computer whose manual, local or remote address equals ip, checked in
     * that order; a database error is logged and gives null, the same as no match.
     */
    private ComputerDetails findComputer(String ip) {
        try {
            ComputerDatabaseManager dbManager = new ComputerDatabaseManager(this);
            List<ComputerDetails> all = dbManager.getAllComputers();
            for (ComputerDetails c : all) {
                // Only the address text is compared, so the port is ignored in matching.
                if (c.manualAddress != null && c.manualAddress.address.equals(ip)) return c;
                if (c.localAddress != null && c.localAddress.address.equals(ip)) return c;
                if (c.remoteAddress != null && c.remoteAddress.address.equals(ip)) return c;
            }
        } catch (Exception e) {
            android.util.Log.e("CloudPlayQueue", "findComputer error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Opens the stream directly for connectedComputer and ends this screen; a missing record or
     * binder, or any exception while building the intent, falls back to PcView.
     */
    private void launchDesktop() {
        try {
            if (connectedComputer == null || managerBinder == null) {
                goToPcView();
                return;
            }

            NvApp desktopApp = new NvApp("Desktop", 0, false);
            Intent intent = ServerHelper.createStartIntent(this, desktopApp, connectedComputer, managerBinder);
            // NEW_TASK with CLEAR_TOP starts the target with any activities above it cleared;
            // finish() then takes this screen off the stack.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();

        } catch (Exception e) {
            android.util.Log.e("CloudPlayQueue", "launchDesktop error: " + e.getMessage(), e);
            goToPcView();
        }
    }

    /**
     * The extras are the only data given to PcView; the host record itself goes through the
     * database, which startPairing or doPairing wrote to.
     */
    private void goToPcView() {
        android.util.Log.d("CloudPlayQueue", "Going to PcView with auto-pair flag");
        Intent intent = new Intent(this, PcView.class);

        // Pass special flags to PcView
        intent.putExtra("cloudplay_auto_pair", true);
        intent.putExtra("cloudplay_pc_ip", pcIp);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Safe to call from callbacks and worker threads, because the text change is always posted to
     * the UI thread.
     */
    private void updateStatus(String text) {
        runOnUiThread(() -> statusText.setText(text));
    }

    /**
     * Deletes every saved computer one by one; an exception ends the loop and is only logged, so
     * entries after the failing one stay in the database.
     */
    private void clearAllComputers() {
        try {
            ComputerDatabaseManager dbManager = new ComputerDatabaseManager(this);
            List<ComputerDetails> allComputers = dbManager.getAllComputers();
            for (ComputerDetails c : allComputers) {
                dbManager.deleteComputer(c);
                android.util.Log.d("CloudPlayQueue", "Deleted: " + c.name);
            }
        } catch (Exception e) {
            android.util.Log.e("CloudPlayQueue", "clearAllComputers: " + e.getMessage());
        }
    }

    /**
     * The button is disabled so repeated taps send no more unpin requests, and the screen closes
     * whether the request succeeds or fails.
     */
    private void cancelQueue() {
        cancelButton.setEnabled(false);
        cancelButton.setText("Отмена...");

        api.unpin(new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> finish());
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> finish());
            }
        });
    }

    /**
     * Lists only tariffs whose navbatsiz flag is true, each labelled with name_ru (falling back to
     * name_uz) and price; groupIds is kept at the same indexes as names, so the tapped position w
     * picks the matching group. A missing data array, an empty list, a parse error or a request
     * error shows nothing.
     */
    private void showNoQueueTariffsDialog() {
        api.tariffs(new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    try {
                        org.json.JSONArray tariffs = response.optJSONArray("data");
                        if (tariffs == null) return;

                        java.util.List<String> names = new java.util.ArrayList<>();
                        java.util.List<Integer> groupIds = new java.util.ArrayList<>();

                        for (int i = 0; i < tariffs.length(); i++) {
                            JSONObject t = tariffs.getJSONObject(i);
                            if (t.optBoolean("navbatsiz", false)) {
                                names.add(t.optString("name_ru", t.optString("name_uz")) + " - " + t.optString("price"));
                                groupIds.add(t.optInt("group_id"));
                            }
                        }

                        if (names.isEmpty()) return;

                        new android.app.AlertDialog.Builder(CloudPlayQueueActivity.this, R.style.CloudPlayDialog)
                                .setTitle("⚡ Тарифы без очереди")
                                .setItems(names.toArray(new String[0]), (d, w) -> {
                                    switchToTariff(groupIds.get(w));
                                })
                                .setNegativeButton("Отмена", null)
                                .show();
                    } catch (Exception e) {}
                });
            }

            @Override
            public void onError(String error) {}
        });
    }

    /**
     * After a successful switch, polling stops and the screen closes, so the queue is not
     * continued here; on error only a toast is shown and polling goes on.
     */
    private void switchToTariff(int groupId) {
        api.switchTariff(groupId, new CloudPlayApi.ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                runOnUiThread(() -> {
                    Toast.makeText(CloudPlayQueueActivity.this, "✅ Тариф изменён!", Toast.LENGTH_LONG).show();
                    stopPolling();
                    finish();
                });
            }

            @Override
            public void onError(String error) {
                runOnUiThread(() -> Toast.makeText(CloudPlayQueueActivity.this, "❌ Ошибка: " + error, Toast.LENGTH_LONG).show());
            }
        });
    }

    /**
     * stopPolling drops every post still pending on the handler; unbindService is wrapped because
     * it throws when the service is not bound.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPolling();
        try {
            unbindService(serviceConnection);
        } catch (Exception e) {}
    }
}
