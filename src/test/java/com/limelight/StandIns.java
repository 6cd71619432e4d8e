package com.limelight;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.limelight.computers.ComputerManagerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import stubs.BackendStub;
import stubs.HostStub;

/**
 * The start's and the tests' setting: both stand-ins on 127.0.0.1, the API pointed at the
 * backend stand-in, and the real ComputerManagerService handed to bindService (the part Android plays).
 */
public final class StandIns {
    public static HostStub host;
    public static BackendStub backend;

    public static synchronized void start() {
        if (backend == null) {
            host = HostStub.start();
            backend = BackendStub.start("127.0.0.1:" + host.port());
        }
        System.setProperty("cloudplay.api.url", backend.url());
        Application app = RuntimeEnvironment.getApplication();
        ComputerManagerService service = Robolectric.setupService(ComputerManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, ComputerManagerService.class),
                new ComponentName(app, ComputerManagerService.class),
                service.onBind(null));
    }

    /** Runs the main looper until the condition holds; fails after 15 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
