package com.limelight.nvstream.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

/**
 * The host's protocol: server info and pairing over plain HTTP at address, the app's launch and end
 * over HTTPS at httpsPort, where the client shows its certificate and trusts the paired host's.
 */
public class NvHTTP {
    private final String baseUrl;
    private final String httpsUrl;
    private final String uniqueId;
    private final X509Certificate serverCert;
    final CryptoProvider crypto;

    /** uniqueId null: this client's id, made from its certificate. */
    public NvHTTP(ComputerDetails.AddressTuple address, int httpsPort, String uniqueId,
                  X509Certificate serverCert, CryptoProvider cryptoProvider) {
        baseUrl = "http://" + address.address + ":" + address.port;
        httpsUrl = "https://" + address.address + ":" + httpsPort;
        this.uniqueId = uniqueId != null ? uniqueId
                : cryptoProvider.getClientCertificate().getSerialNumber().toString(16);
        this.serverCert = serverCert;
        crypto = cryptoProvider;
    }

    /** The host's server info, the XML it serves. */
    public String getServerInfo(boolean likelyOnline) throws IOException {
        return get(baseUrl + "/serverinfo", likelyOnline ? 5000 : 2000, false);
    }

    /** The text of the first element named tag in the XML, or null. */
    public static String getXmlString(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">");
        int end = xml.indexOf("</" + tag + ">", start);
        return start < 0 || end < 0 ? null : xml.substring(start + tag.length() + 2, end);
    }

    /** PAIRED or NOT_PAIRED, as the server info reports this client. */
    public PairingManager.PairState getPairState(String serverInfo) {
        return "1".equals(getXmlString(serverInfo, "PairStatus"))
                ? PairingManager.PairState.PAIRED : PairingManager.PairState.NOT_PAIRED;
    }

    public PairingManager getPairingManager() {
        return new PairingManager(this);
    }

    /** One step of the pairing exchange (query: its parameters); the host's XML answer. */
    String pair(String query) throws IOException {
        return get(baseUrl + "/pair?" + query, 5000, false);
    }

    /** Asks the host to launch the app; true when it did. */
    public boolean launchApp(NvApp app) throws IOException {
        int id = app.getAppId();
        if (id == 0) {
            String apps = get(httpsUrl + "/applist", 5000, true);
            id = Integer.parseInt(getXmlString(apps.substring(
                    apps.indexOf("<AppTitle>" + app.getAppName() + "</AppTitle>")), "ID"));
        }
        return "1".equals(getXmlString(get(httpsUrl + "/launch?appid=" + id, 5000, true), "gamesession"));
    }

    /** Asks the host to end its running app; true when it did. */
    public boolean quitApp() throws IOException {
        return "1".equals(getXmlString(get(httpsUrl + "/cancel", 5000, true), "cancel"));
    }

    private String get(String url, int connectTimeout, boolean https) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url + (url.contains("?") ? "&" : "?")
                + "uniqueid=" + uniqueId).openConnection();
        if (https) {
            try {
                ((HttpsURLConnection) conn).setSSLSocketFactory(crypto.sslContext(serverCert).getSocketFactory());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            // The host's certificate is self-signed: it is checked itself, not its name.
            ((HttpsURLConnection) conn).setHostnameVerifier((host, session) -> true);
        }
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(15000);
        try {
            if (conn.getResponseCode() != 200) throw new IOException("HTTP " + conn.getResponseCode() + " from " + url);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
