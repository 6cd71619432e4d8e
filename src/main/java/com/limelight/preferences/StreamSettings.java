package com.limelight.preferences;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.limelight.R;

/**
 * All streaming settings, kept in the default preferences that the settings tab's quick
 * settings read and write.
 */
public class StreamSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
