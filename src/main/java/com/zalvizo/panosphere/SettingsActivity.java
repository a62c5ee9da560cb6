package com.zalvizo.panosphere;

import android.preference.PreferenceActivity;

public class SettingsActivity extends PreferenceActivity {
}
