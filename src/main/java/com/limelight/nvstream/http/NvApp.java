package com.limelight.nvstream.http;

// SKELETON (compile only): issue 5 fills it.
public class NvApp {
    public NvApp(String name, int id, boolean hdrSupported) {}
    public String getAppName() { return null; }
    public int getAppId() { return 0; }
}
