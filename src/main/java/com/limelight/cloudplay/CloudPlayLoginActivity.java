package com.limelight.cloudplay;

import android.app.Activity;

// SKELETON (compile only).
public class CloudPlayLoginActivity extends Activity {
}
