/*
 * Supplies the one client identity that each NvHTTP connection in the app presents, created on
 * first use and kept in client.p12 under the app's files directory.
 */
package com.limelight.binding;

import android.content.Context;

import com.limelight.nvstream.http.CryptoProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class PlatformBinding {
    /** The client's identity: made on the first call, kept in the app's files and loaded from them later. */
    public static synchronized CryptoProvider getCryptoProvider(Context c) {
        // The method is synchronized so two threads cannot both find no file and each generate and
        // write a different identity.
        File file = new File(c.getFilesDir(), "client.p12");
        try {
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    return CryptoProvider.load(in);
                }
            }
            CryptoProvider identity = CryptoProvider.generate("CloudPlay");
            try (FileOutputStream out = new FileOutputStream(file)) {
                identity.save(out);
            }
            return identity;
        } catch (Exception e) {
            // Any read, generate or write failure becomes unchecked, so callers get no identity
            // and no partial result.
            throw new IllegalStateException("client identity: " + e.getMessage(), e);
        }
    }
}
