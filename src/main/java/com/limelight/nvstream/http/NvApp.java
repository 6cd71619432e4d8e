package com.limelight.nvstream.http;

/** An app the host can launch (id 0: the host's app of that name); the stream asks for no HDR. */
public class NvApp {
    private final String name;
    private final int id;

    public NvApp(String name, int id, boolean hdrSupported) {
        this.name = name;
        this.id = id;
    }

    public String getAppName() {
        return name;
    }

    public int getAppId() {
        return id;
    }
}
