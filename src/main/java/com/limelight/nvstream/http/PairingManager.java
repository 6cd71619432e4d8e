package com.limelight.nvstream.http;

// SKELETON (compile only): issue 6 fills it.
public class PairingManager {
    public enum PairState { NOT_PAIRED, PAIRED, PIN_WRONG, FAILED, ALREADY_IN_PROGRESS }

    public PairState pair(String serverInfo, String pin) throws Exception { return PairState.FAILED; }
}
