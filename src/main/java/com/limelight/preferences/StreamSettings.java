package com.limelight.preferences;

import android.preference.PreferenceActivity;

// SKELETON (compile only): issue 4 fills it.
public class StreamSettings extends PreferenceActivity {
}
