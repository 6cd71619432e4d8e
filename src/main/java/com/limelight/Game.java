package com.limelight;

import android.app.Activity;

// SKELETON (compile only): issue 6 fills it.
public class Game extends Activity {
}
