/*
 * A mutable holder passed between the database, the HTTP client and the screens; its fields are
 * public and set directly, and only state starts with a value, UNKNOWN.
 */
package com.limelight.nvstream.http;

import java.security.cert.X509Certificate;

/** A streaming host this client knows: its addresses, identity, certificate and state. */
public class ComputerDetails {
    public enum State { ONLINE, OFFLINE, UNKNOWN }

    public static class AddressTuple {
        public String address;
        public int port;

        public AddressTuple(String address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    public String name;
    public String uuid;
    public AddressTuple localAddress;
    public AddressTuple remoteAddress;
    public AddressTuple manualAddress;
    /**
     * The address PcView connects to; ComputerManagerService copies the manual address into it
     * when adding a computer.
     */
    public AddressTuple activeAddress;
    public int httpsPort;
    public X509Certificate serverCert;
    public State state = State.UNKNOWN;
    public PairingManager.PairState pairState;
}
