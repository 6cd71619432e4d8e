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

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import stubs.BackendStub;
import stubs.HostStub;

/**
 * The start's and the tests' setting: both stand-ins on 127.0.0.1, the API pointed at the
 * backend stand-in, the host stand-in's certificate trusted, and the real ComputerManagerService
 * handed to bindService (the part Android plays).
 */
public final class StandIns {
    public static HostStub host;
    public static BackendStub backend;

    public static synchronized void start() {
        if (backend == null) {
            host = HostStub.start();
            backend = BackendStub.start("127.0.0.1:" + host.port());
            trust(host.certificate());
        }
        System.setProperty("cloudplay.api.url", backend.url());
        Application app = RuntimeEnvironment.getApplication();
        ComputerManagerService service = Robolectric.setupService(ComputerManagerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(app, ComputerManagerService.class),
                new ComponentName(app, ComputerManagerService.class),
                service.onBind(null));
    }

    /** The device trusts the host stand-in's certificate, as a phone trusts a host whose certificate it holds. */
    private static void trust(X509Certificate cert) {
        try {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setCertificateEntry("host", cert);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
