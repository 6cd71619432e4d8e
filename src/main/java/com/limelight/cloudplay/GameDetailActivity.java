package com.limelight.cloudplay;

import android.app.Activity;

// SKELETON (compile only).
public class GameDetailActivity extends Activity {
}
