package com.limelight.nvstream.http;

import java.security.cert.X509Certificate;

// SKELETON (compile only): issue 6 fills it.
public class PairingManager {
    public enum PairState { NOT_PAIRED, PAIRED, PIN_WRONG, FAILED, ALREADY_IN_PROGRESS }

    public PairState pair(String serverInfo, String pin) throws Exception { return PairState.FAILED; }

    /** The host's certificate, once pair() has returned PAIRED. */
    public X509Certificate getPairedCert() { return null; }
}
