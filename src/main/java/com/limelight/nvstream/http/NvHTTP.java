package com.limelight.nvstream.http;

import java.io.IOException;
import java.security.cert.X509Certificate;

// SKELETON (compile only): issues 5 and 6 fill it.
public class NvHTTP {
    public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                  X509Certificate serverCert, CryptoProvider cryptoProvider) {}

    public String getServerInfo(boolean likelyOnline) throws IOException { throw new IOException("skeleton"); }

    public PairingManager getPairingManager() { return new PairingManager(); }
}
