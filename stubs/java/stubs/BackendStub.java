package stubs;

// SKELETON (compile only): the service's backend stand-in, issue 3 fills it.
public class BackendStub {
    /** Starts the stand-in on 127.0.0.1 (a free port); hostAddress is the streaming host's "127.0.0.1:PORT". */
    public static BackendStub start(String hostAddress) { return new BackendStub(); }

    /** The base URL the app's API is pointed at. */
    public String url() { return "http://127.0.0.1:1"; }
}
