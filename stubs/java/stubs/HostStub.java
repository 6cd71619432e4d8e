// Stand-in for the streaming host (a host program, not rebuilt): see the class comment below.
package stubs;

import static com.limelight.nvstream.http.PairingManager.aes;
import static com.limelight.nvstream.http.PairingManager.proof;

import com.limelight.nvstream.http.CryptoProvider;
import com.limelight.nvstream.http.PairingManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.net.ssl.SSLParameters;

/**
 * Stand-in for the streaming host, a host program that is not rebuilt here: on 127.0.0.1 it serves
 * what the client's NvHTTP, PairingManager and PIN sender use, from its own state, and streams no video.
 * HTTP on port(): /serverinfo and the PIN pairing (/pair, whose first step waits, up to 10 s, for the
 * PIN its user would type: the one that arrives through /api/pin). HTTPS on port() + 1, with a
 * certificate made at its start: /api/pin (Basic auth, JSON {"pin":"NNNN"}), and /applist, /launch and
 * /cancel, which only a paired client's certificate may use.
 */
public class HostStub {
    private static final Map<Integer, String> APPS = Map.of(1, "Desktop");

    private final String uuid = UUID.randomUUID().toString();
    private final CryptoProvider identity;
    private final HttpServer http;
    private final Map<String, X509Certificate> paired = new ConcurrentHashMap<>();
    private final Map<String, Pairing> pairings = new ConcurrentHashMap<>();
    private final SynchronousQueue<String> pins = new SynchronousQueue<>();
    private volatile int currentGame;

    /** A client's pairing under way. */
    private static class Pairing {
        X509Certificate cert;
        byte[] key, secret, challenge, clientProof;
    }

    /** Starts the stand-in on 127.0.0.1: HTTP on port(), HTTPS on port() + 1. */
    public static HostStub start() {
        try {
            CryptoProvider identity = identity();
            while (true) {
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                try {
                    // Both ports are chosen at random, with HTTPS directly above HTTP, unlike the
                    // fixed defaults of the host it stands in for (HTTP 47989, HTTPS 47984); if
                    // the port above is taken, the loop drops that HTTP server and tries a new
                    // pair.
                    HttpsServer https = HttpsServer.create(
                            new InetSocketAddress("127.0.0.1", http.getAddress().getPort() + 1), 0);
                    return new HostStub(identity, http, https);
                } catch (BindException e) {
                    http.stop(0);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private HostStub(CryptoProvider identity, HttpServer http, HttpsServer https) throws Exception {
        this.identity = identity;
        this.http = http;
        https.setHttpsConfigurator(new HttpsConfigurator(identity.sslContext(null)) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                ssl.setWantClientAuth(true);
                params.setSSLParameters(ssl);
            }
        });
        for (HttpServer server : new HttpServer[]{http, https}) {
            server.createContext("/", this::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "host-stub");
                t.setDaemon(true);
                return t;
            }));
            server.start();
        }
    }

    /**
     * The host's key and certificate, kept as CryptoProvider keeps them (store password "limelight"); the
     * certificate names 127.0.0.1, so a client that checks the host's name accepts it.
     */
    private static CryptoProvider identity() throws Exception {
        CryptoProvider made = CryptoProvider.generate("host");
        X509Certificate plain = made.getClientCertificate();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                plain.getSubjectX500Principal(), plain.getSerialNumber(), plain.getNotBefore(), plain.getNotAfter(),
                plain.getSubjectX500Principal(), plain.getPublicKey())
                .addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")))
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(made.getClientPrivateKey())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("identity", made.getClientPrivateKey(), "limelight".toCharArray(), new X509Certificate[]{cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, "limelight".toCharArray());
        return CryptoProvider.load(new ByteArrayInputStream(out.toByteArray()));
    }

    /** The certificate that the host shows over HTTPS and gives in pairing. */
    public X509Certificate certificate() {
        return identity.getClientCertificate();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String body;
        try {
            body = answer(ex, query(ex.getRequestURI().getRawQuery()));
        } catch (SecurityException e) {
            code = 401;
            body = e.getMessage();
        } catch (Exception e) {
            code = 400;
            body = String.valueOf(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private String answer(HttpExchange ex, Map<String, String> q) throws Exception {
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/serverinfo":
                // The reply carries only these five fields, with a fixed host name, so it lacks
                // the app version and other fields that the host it stands in for reports.
                return xml("hostname", "cloud-host", "uniqueid", uuid,
                        "PairStatus", paired.containsKey(q.getOrDefault("uniqueid", "")) ? "1" : "0",
                        "state", currentGame != 0 ? "BUSY" : "FREE",
                        "currentgame", String.valueOf(currentGame),
                        "currentgamename", APPS.getOrDefault(currentGame, ""));
            case "/pair":
                return pair(q.getOrDefault("uniqueid", ""), q);
            case "/api/pin":
                if (!("Basic " + Base64.getEncoder().encodeToString("admin:YOUR_PASSWORD".getBytes()))
                        .equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                    throw new SecurityException("wrong credentials");
                }
                Matcher pin = Pattern.compile("\"pin\"\\s*:\\s*\"(\\d+)\"")
                        .matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // Handed to the pairing that waits for it; none within 4 s: refused.
                if (!pin.find() || !pins.offer(pin.group(1), 4, TimeUnit.SECONDS)) {
                    throw new IllegalStateException("no pairing waits for a PIN");
                }
                return "{\"status\":true}";
        }
        X509Certificate[] client = ex instanceof HttpsExchange ? peer((HttpsExchange) ex) : null;
        if (client == null || !paired.containsValue(client[0])) throw new SecurityException("not paired");
        switch (path) {
            case "/applist":
                StringBuilder apps = new StringBuilder("<root status_code=\"200\">");
                APPS.forEach((id, name) -> apps.append("<App><AppTitle>").append(name)
                        .append("</AppTitle><ID>").append(id).append("</ID></App>"));
                return apps.append("</root>").toString();
            case "/launch":
                // Only appid is read here, while the host it stands in for also takes launch
                // settings from this request, such as the stream's key and display mode; this stub
                // ignores any such arguments and starts no stream.
                int id = Integer.parseInt(q.get("appid"));
                if (!APPS.containsKey(id)) throw new IllegalArgumentException("no app " + id);
                currentGame = id;
                return xml("gamesession", "1");
            case "/cancel":
                currentGame = 0;
                return xml("cancel", "1");
        }
        throw new IllegalArgumentException("no " + path);
    }

    private static X509Certificate[] peer(HttpsExchange ex) {
        try {
            return (X509Certificate[]) ex.getSSLSession().getPeerCertificates();
        } catch (Exception e) {
            return null;
        }
    }

    /** The host's side of PairingManager's exchange, one step per request. */
    private String pair(String client, Map<String, String> q) throws Exception {
        if (q.containsKey("salt")) {
            // Like a host whose user types the PIN: wait for it.
            String pin = pins.poll(10, TimeUnit.SECONDS);
            if (pin == null) return xml("paired", "0");
            Pairing p = new Pairing();
            p.cert = PairingManager.certificate(Hex.decode(q.get("clientcert")));
            p.key = PairingManager.aesKey(Hex.decode(q.get("salt")), pin);
            pairings.put(client, p);
            return xml("paired", "1", "plaincert", Hex.toHexString(identity.getClientCertificate().getEncoded()));
        }
        Pairing p = pairings.get(client);
        if (q.containsKey("clientchallenge")) {
            byte[] challenge = aes(Cipher.DECRYPT_MODE, p.key, Hex.decode(q.get("clientchallenge")));
            p.secret = PairingManager.random();
            p.challenge = PairingManager.random();
            byte[] response = Arrays.copyOf(proof(challenge, identity.getClientCertificate(), p.secret), 48);
            System.arraycopy(p.challenge, 0, response, 32, 16);
            return xml("paired", "1", "challengeresponse", Hex.toHexString(aes(Cipher.ENCRYPT_MODE, p.key, response)));
        }
        if (q.containsKey("serverchallengeresp")) {
            p.clientProof = aes(Cipher.DECRYPT_MODE, p.key, Hex.decode(q.get("serverchallengeresp")));
            return xml("paired", "1", "pairingsecret",
                    Hex.toHexString(PairingManager.signed(identity.getClientPrivateKey(), p.secret)));
        }
        byte[] clientSecret = Hex.decode(q.get("clientpairingsecret"));
        pairings.remove(client);
        boolean ok = Arrays.equals(proof(p.challenge, p.cert, Arrays.copyOf(clientSecret, 16)), p.clientProof)
                && PairingManager.verify(p.cert, clientSecret);
        if (ok) paired.put(client, p.cert);
        return xml("paired", ok ? "1" : "0");
    }

    private static String xml(String... pairs) {
        StringBuilder out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<root status_code=\"200\">\n");
        for (int i = 0; i < pairs.length; i += 2) {
            out.append('<').append(pairs[i]).append('>').append(pairs[i + 1]).append("</").append(pairs[i]).append(">\n");
        }
        return out.append("</root>\n").toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String part : raw.split("&")) {
                String[] kv = part.split("=", 2);
                q.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
