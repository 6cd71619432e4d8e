package stubs;

// SKELETON (compile only): the streaming host stand-in, issues 5 and 6 fill it.
public class HostStub {
    /** Starts the stand-in on 127.0.0.1: HTTP on port(), HTTPS on port() + 1. */
    public static HostStub start() { return new HostStub(); }

    public int port() { return 0; }
}
