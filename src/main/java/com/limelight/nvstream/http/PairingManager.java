package com.limelight.nvstream.http;

import static com.limelight.nvstream.http.NvHTTP.getXmlString;

import org.bouncycastle.util.encoders.Hex;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PIN pairing with the host. The client sends a salt and its certificate; SHA-256(salt + PIN),
 * cut to 16 bytes, is both sides' AES key. Each side sends an encrypted challenge and answers the
 * other's with SHA-256(challenge + its certificate's signature + a secret), then reveals the secret
 * signed with its key: an answer that does not match shows that the other side has another PIN.
 */
public class PairingManager {
    public enum PairState { NOT_PAIRED, PAIRED, PIN_WRONG, FAILED, ALREADY_IN_PROGRESS }

    private final NvHTTP http;
    private X509Certificate pairedCert;

    PairingManager(NvHTTP http) {
        this.http = http;
    }

    public PairState pair(String serverInfo, String pin) throws Exception {
        if (http.getPairState(serverInfo) == PairState.PAIRED) return PairState.PAIRED;
        try {
            X509Certificate cert = http.crypto.getClientCertificate();
            byte[] salt = random();
            String answer = http.pair("salt=" + Hex.toHexString(salt) + "&clientcert=" + Hex.toHexString(cert.getEncoded()));
            if (!"1".equals(getXmlString(answer, "paired"))) return PairState.FAILED;
            X509Certificate hostCert = certificate(Hex.decode(getXmlString(answer, "plaincert")));
            byte[] key = aesKey(salt, pin);

            byte[] challenge = random();
            answer = http.pair("clientchallenge=" + Hex.toHexString(aes(Cipher.ENCRYPT_MODE, key, challenge)));
            byte[] response = aes(Cipher.DECRYPT_MODE, key, Hex.decode(getXmlString(answer, "challengeresponse")));
            byte[] secret = random();
            answer = http.pair("serverchallengeresp=" + Hex.toHexString(aes(Cipher.ENCRYPT_MODE, key,
                    proof(Arrays.copyOfRange(response, 32, 48), cert, secret))));
            byte[] hostSecret = Hex.decode(getXmlString(answer, "pairingsecret"));
            if (!Arrays.equals(proof(challenge, hostCert, Arrays.copyOf(hostSecret, 16)), Arrays.copyOf(response, 32))) {
                return PairState.PIN_WRONG;
            }
            if (!verify(hostCert, hostSecret)) return PairState.FAILED;

            answer = http.pair("clientpairingsecret=" + Hex.toHexString(signed(http.crypto.getClientPrivateKey(), secret)));
            if (!"1".equals(getXmlString(answer, "paired"))) return PairState.FAILED;
            pairedCert = hostCert;
            return PairState.PAIRED;
        } catch (IOException e) {
            return PairState.FAILED;
        }
    }

    /** The host's certificate, once pair() has returned PAIRED. */
    public X509Certificate getPairedCert() {
        return pairedCert;
    }

    // The exchange's steps, the host's side uses them too.

    public static byte[] random() {
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static byte[] aesKey(byte[] salt, String pin) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(salt);
        return Arrays.copyOf(sha.digest(pin.getBytes()), 16);
    }

    public static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /** The answer to a challenge: SHA-256(challenge + the certificate's signature + secret), 32 bytes. */
    public static byte[] proof(byte[] challenge, X509Certificate cert, byte[] secret) throws GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(challenge);
        sha.update(cert.getSignature());
        return sha.digest(secret);
    }

    /** The 16-byte secret followed by its signature. */
    public static byte[] signed(PrivateKey key, byte[] secret) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key);
        signature.update(secret);
        byte[] sig = signature.sign();
        byte[] out = Arrays.copyOf(secret, 16 + sig.length);
        System.arraycopy(sig, 0, out, 16, sig.length);
        return out;
    }

    /** Whether signedSecret (from signed()) was signed with cert's key. */
    public static boolean verify(X509Certificate cert, byte[] signedSecret) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(cert);
        signature.update(signedSecret, 0, 16);
        return signature.verify(signedSecret, 16, signedSecret.length - 16);
    }

    public static X509Certificate certificate(byte[] der) throws GeneralSecurityException {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
