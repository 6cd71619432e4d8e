/*
 * Lists every stored computer as a tappable row and, on tap or for the row whose active address
 * matches the auto-pair extra, runs pairAndStart on its own thread. That thread fetches the host's
 * server info, pairs only when the host does not already report PAIRED, stores the certificate and
 * pair state it gets, then starts the stream activity on the UI thread. Status text from any
 * thread goes through showStatus.
 */
package com.limelight;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.limelight.binding.PlatformBinding;
import com.limelight.cloudplay.CloudPlayQueueActivity;
import com.limelight.computers.ComputerDatabaseManager;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvApp;
import com.limelight.nvstream.http.NvHTTP;
import com.limelight.nvstream.http.PairingManager;
import com.limelight.utils.ServerHelper;

import java.security.SecureRandom;

/**
 * The stored computers. A tap, or the extras cloudplay_auto_pair and cloudplay_pc_ip, pairs the
 * computer with a generated PIN given to the host and starts its Desktop stream.
 */
public class PcView extends Activity {
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc_view);
        statusText = findViewById(R.id.status_text);
        LinearLayout list = findViewById(R.id.pcFragmentContainer);

        // autoPairIp stays null unless the boolean extra is true, and equals(null) is false, so
        // without the flag no row starts on its own.
        String autoPairIp = getIntent().getBooleanExtra("cloudplay_auto_pair", false)
                ? getIntent().getStringExtra("cloudplay_pc_ip") : null;
        for (ComputerDetails computer : new ComputerDatabaseManager(this).getAllComputers()) {
            TextView item = new TextView(this);
            item.setText(computer.name + "  " + computer.activeAddress.address);
            item.setTextSize(20);
            item.setPadding(0, 24, 0, 24);
            item.setOnClickListener(v -> pairAndStart(computer));
            list.addView(item);
            // Runs for each stored computer whose active address matches, while the list is still
            // being built, so a matching row may start before later rows are added.
            if (computer.activeAddress.address.equals(autoPairIp)) pairAndStart(computer);
        }
    }

    private void pairAndStart(ComputerDetails computer) {
        new Thread(() -> {
            try {
                NvHTTP http = new NvHTTP(computer.activeAddress, computer.httpsPort, null, computer.serverCert,
                        PlatformBinding.getCryptoProvider(this));
                String serverInfo = http.getServerInfo(true);
                if (http.getPairState(serverInfo) != PairingManager.PairState.PAIRED) {
                    // nextInt(10000) gives 0 to 9999 and %04d pads it to four digits, so 42 is
                    // shown and sent as "0042".
                    String pin = String.format("%04d", new SecureRandom().nextInt(10000));
                    showStatus(getString(R.string.pair_pairing_msg, pin));
                    // Runs on a thread of its own so it proceeds at the same time as pm.pair below
                    // rather than before or after it; its status messages also go through
                    // showStatus.
                    new Thread(() -> CloudPlayQueueActivity.sendPin(computer.activeAddress.address,
                            computer.httpsPort, pin, this::showStatus)).start();
                    PairingManager pm = http.getPairingManager();
                    PairingManager.PairState result = pm.pair(serverInfo, pin);
                    if (result != PairingManager.PairState.PAIRED) {
                        showStatus(getString(result == PairingManager.PairState.PIN_WRONG
                                ? R.string.pair_incorrect_pin : R.string.pair_fail));
                        return;
                    }
                    // Keeping the certificate from pairing means later NvHTTP connections to this
                    // computer, here and in Game, are built with it; updateComputer replaces the
                    // row with the same uuid or manual address.
                    computer.serverCert = pm.getPairedCert();
                    computer.pairState = result;
                    new ComputerDatabaseManager(this).updateComputer(computer);
                }
                // Reached both when the host was already paired and after a successful pairing;
                // the stream always asks for the app named Desktop with id 0.
                runOnUiThread(() -> startActivity(ServerHelper.createStartIntent(this,
                        new NvApp("Desktop", 0, false), computer, null)));
            } catch (Exception e) {
                // Any exception from the server info request, pairing or storing ends here and is
                // shown as the host being offline, with the exception's message.
                showStatus(getString(R.string.pair_pc_offline) + ": " + e.getMessage());
            }
        }).start();
    }

    /**
     * Callable from any thread, since it posts the text change to the UI thread.
     */
    private void showStatus(String text) {
        runOnUiThread(() -> statusText.setText(text));
    }
}
