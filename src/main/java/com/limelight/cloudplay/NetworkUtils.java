package com.limelight.cloudplay;

import android.content.Context;

// SKELETON (compile only): issue 3 fills it.
public class NetworkUtils {
    public static boolean isOnline(Context context) { return true; }
}
