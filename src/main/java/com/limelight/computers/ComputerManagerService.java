package com.limelight.computers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.limelight.binding.PlatformBinding;
import com.limelight.nvstream.http.ComputerDetails;
import com.limelight.nvstream.http.NvHTTP;

import java.io.IOException;

/** The bound service the screens add computers through. */
public class ComputerManagerService extends Service {
    private final ComputerManagerBinder binder = new ComputerManagerBinder();

    public class ComputerManagerBinder extends Binder {
        /**
         * Asks the host at the computer's manual address for its server info, fills the computer from
         * it and stores it. False when the host does not answer.
         */
        public boolean addComputerBlocking(ComputerDetails details) throws InterruptedException {
            NvHTTP http = new NvHTTP(details.manualAddress, details.httpsPort, null, details.serverCert,
                    PlatformBinding.getCryptoProvider(ComputerManagerService.this));
            String serverInfo;
            try {
                serverInfo = http.getServerInfo(true);
            } catch (IOException e) {
                return false;
            }
            details.name = NvHTTP.getXmlString(serverInfo, "hostname");
            details.uuid = NvHTTP.getXmlString(serverInfo, "uniqueid");
            details.pairState = http.getPairState(serverInfo);
            details.activeAddress = details.manualAddress;
            details.state = ComputerDetails.State.ONLINE;
            return new ComputerDatabaseManager(ComputerManagerService.this).updateComputer(details);
        }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }
}
