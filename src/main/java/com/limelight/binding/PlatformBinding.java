package com.limelight.binding;

import android.content.Context;

import com.limelight.nvstream.http.CryptoProvider;

// SKELETON (compile only): issue 6 fills it.
public class PlatformBinding {
    public static CryptoProvider getCryptoProvider(Context c) { return new CryptoProvider(); }
}
