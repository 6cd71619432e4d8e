package com.limelight.nvstream.http;

import java.io.IOException;
import java.security.cert.X509Certificate;

// SKELETON (compile only): issues 5 and 6 fill it.
public class NvHTTP {
    public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                  X509Certificate serverCert, CryptoProvider cryptoProvider) {}

    /** The host's server info, the XML it serves. */
    public String getServerInfo(boolean likelyOnline) throws IOException { throw new IOException("skeleton"); }

    /** The text of the first element named tag in the XML, or null. */
    public static String getXmlString(String xml, String tag) { return null; }

    /** PAIRED or NOT_PAIRED, as the server info reports this client. */
    public PairingManager.PairState getPairState(String serverInfo) { return PairingManager.PairState.NOT_PAIRED; }

    public PairingManager getPairingManager() { return new PairingManager(); }

    /** Asks the host to launch the app; true when it did. */
    public boolean launchApp(NvApp app) throws IOException { return false; }

    /** Asks the host to end its running app; true when it did. */
    public boolean quitApp() throws IOException { return false; }
}
