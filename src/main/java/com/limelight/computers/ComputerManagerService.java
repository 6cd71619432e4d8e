package com.limelight.computers;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.limelight.nvstream.http.ComputerDetails;

// SKELETON (compile only): issue 5 fills it.
public class ComputerManagerService extends Service {
    private final ComputerManagerBinder binder = new ComputerManagerBinder();

    public class ComputerManagerBinder extends Binder {
        public boolean addComputerBlocking(ComputerDetails details) throws InterruptedException { return false; }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }
}
