/*
 * Pairs NvHTTP with the host that StandIns runs on loopback, then launches and quits an app using
 * the paired identity. client builds an NvHTTP aimed at StandIns.host's port, passing the next
 * port up as the second port, together with an optional host certificate and a client identity.
 * pair delivers the host's PIN on a background thread through CloudPlayQueueActivity.sendPin while
 * the calling thread runs the pairing handshake. The tests cover a matching PIN, a mismatched PIN,
 * a client that never paired, and sendPin refusing a host started by HostStub.start.
 */
package com.limelight.nvstream.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.limelight.StandIns;
import com.limelight.binding.PlatformBinding;
import com.limelight.cloudplay.CloudPlayQueueActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import stubs.HostStub;

@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private NvHTTP http;

    @Before
    public void setUp() {
        StandIns.start();
        http = client(null, PlatformBinding.getCryptoProvider(RuntimeEnvironment.getApplication()));
    }

    private static NvHTTP client(java.security.cert.X509Certificate hostCert, CryptoProvider identity) {
        int port = StandIns.host.port();
        // A null host certificate builds a client that has not paired yet; the paired client
        // passes the certificate it received.
        return new NvHTTP(new ComputerDetails.AddressTuple("127.0.0.1", port), port + 1, null, hostCert, identity);
    }

    /** The host gets hostPin the way the queue screen gives it; the client pairs with pin. */
    private PairingManager.PairState pair(PairingManager pm, String hostPin, String pin) throws Exception {
        // The PIN goes out on its own thread because pm.pair blocks until the handshake ends, and
        // the handshake needs the host to hold the PIN; status messages are discarded.
        new Thread(() -> CloudPlayQueueActivity.sendPin("127.0.0.1", StandIns.host.port() + 1, hostPin, s -> {})).start();
        return pm.pair(http.getServerInfo(true), pin);
    }

    @Test
    public void pairsWithTheHostsPinThenLaunchesAndQuits() throws Exception {
        PairingManager pm = http.getPairingManager();
        assertEquals(PairingManager.PairState.PAIRED, pair(pm, "4821", "4821"));
        assertNotNull(pm.getPairedCert());
        // The host reports the pairing itself, not only the local manager.
        assertEquals(PairingManager.PairState.PAIRED, http.getPairState(http.getServerInfo(true)));

        // The paired client keeps the device's identity and now pins the certificate received
        // during pairing.
        NvHTTP paired = client(pm.getPairedCert(), PlatformBinding.getCryptoProvider(RuntimeEnvironment.getApplication()));
        assertTrue(paired.launchApp(new NvApp("Desktop", 0, false)));
        String info = paired.getServerInfo(true);
        // After the launch, server info reports a running game named Desktop.
        assertEquals("1", NvHTTP.getXmlString(info, "currentgame"));
        assertEquals("Desktop", NvHTTP.getXmlString(info, "currentgamename"));

        // A freshly generated identity has never paired, so the host rejects its quit request and
        // quitApp throws.
        NvHTTP stranger = client(null, CryptoProvider.generate("stranger"));
        assertThrows(IOException.class, stranger::quitApp);
        assertTrue(paired.quitApp());
        // After quitting, currentgame returns to "0".
        assertEquals("0", NvHTTP.getXmlString(paired.getServerInfo(true), "currentgame"));
    }

    @Test
    public void thePinGoesOnlyToAHostWhoseCertificateTheDeviceTrusts() {
        List<String> shown = new ArrayList<>();
        CloudPlayQueueActivity.sendPin("127.0.0.1", HostStub.start().port() + 1, "4821", shown::add);
        // sendPin reports its progress through the callback, and the last message it sends marks
        // the PIN error.
        assertTrue(shown.get(shown.size() - 1).startsWith("PIN ошибка: "));
    }

    @Test
    public void aPinThatDiffersFromTheHostsIsWrong() throws Exception {
        // A host PIN of 1111 against a client PIN of 2222 gives PIN_WRONG, and the host still
        // reports NOT_PAIRED.
        assertEquals(PairingManager.PairState.PIN_WRONG, pair(http.getPairingManager(), "1111", "2222"));
        assertEquals(PairingManager.PairState.NOT_PAIRED, http.getPairState(http.getServerInfo(true)));
    }
}
