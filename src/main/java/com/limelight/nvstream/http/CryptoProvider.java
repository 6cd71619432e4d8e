/*
 * Keeps one private key and its certificate under the alias "identity" in an in-memory PKCS12
 * store. generate builds a new one, save and load move the store through a stream with a fixed
 * password, and sslContext presents it in TLS while checking the peer against one expected
 * certificate or none. PlatformBinding calls generate once and load on later starts.
 */
package com.limelight.nvstream.http;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** An identity: an RSA key pair and its self-signed certificate, kept in a PKCS12 key store. */
public class CryptoProvider {
    /**
     * The same password guards the saved store and the key entry, so load and getClientPrivateKey
     * only work with the value generate and save used.
     */
    private static final char[] PASSWORD = "limelight".toCharArray();
    private final KeyStore store;

    private CryptoProvider(KeyStore store) {
        this.store = store;
    }

    /** A new identity named name. */
    public static CryptoProvider generate(String name) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        X500Name subject = new X500Name("CN=" + name);
        long now = System.currentTimeMillis();
        // Self-signed, with subject as issuer, a random positive 64-bit serial, validity starting
        // one day (86,400,000 ms) before now so a peer whose clock is a little behind still
        // accepts it, and ending 20 × 365 days later.
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                subject, new BigInteger(64, new SecureRandom()), new Date(now - 86400000L),
                new Date(now + 20 * 365 * 86400000L), subject, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        // Loading with null creates an empty store, which setKeyEntry requires first.
        store.load(null, null);
        store.setKeyEntry("identity", pair.getPrivate(), PASSWORD, new X509Certificate[]{cert});
        return new CryptoProvider(store);
    }

    /** The identity that save() wrote. */
    public static CryptoProvider load(InputStream in) throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(in, PASSWORD);
        return new CryptoProvider(store);
    }

    public void save(OutputStream out) throws GeneralSecurityException, IOException {
        store.store(out, PASSWORD);
    }

    public X509Certificate getClientCertificate() {
        try {
            // The store is always loaded by the constructor's callers, so the checked exception is
            // turned into an unchecked one.
            return (X509Certificate) store.getCertificate("identity");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public PrivateKey getClientPrivateKey() throws GeneralSecurityException {
        return (PrivateKey) store.getKey("identity", PASSWORD);
    }

    /** TLS with this identity's certificate; the peer's certificate must be trusted, or any when it is null. */
    public SSLContext sslContext(X509Certificate trusted) throws GeneralSecurityException {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The key manager is built from the whole store, so the client certificate is offered
        // whenever the peer asks for one.
        keys.init(store, PASSWORD);
        X509TrustManager trust = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                checkServerTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                // Only the first certificate of the chain is compared, by equality; with trusted
                // null any chain is accepted, which is the case when no host certificate is stored
                // yet.
                if (trusted != null && !trusted.equals(chain[0])) throw new CertificateException("untrusted peer");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        // Passing null for the SecureRandom lets the context use its default source.
        context.init(keys.getKeyManagers(), new TrustManager[]{trust}, null);
        return context;
    }
}
