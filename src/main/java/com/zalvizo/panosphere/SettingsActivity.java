/*
 * Builds the preference screen from XML and wires three entries. The sensors summary lists the
 * sensors the device offers, the analytics switch takes effect at once, and a button clears the
 * help messages.
 */
package com.zalvizo.panosphere;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zalvizo.panosphere.sensors.SensorsFactory;
import com.zalvizo.panosphere.services.settings.Settings;

/**
 * Writes the default shared preferences; Settings reloads itself whenever one changes.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        // SensorsFactory's diagnosis is joined with commas into the summary string.
        findPreference("usesensors").setSummary(getString(R.string.summary_sensors,
                TextUtils.join(", ", SensorsFactory.diagnoseAvailableSensors(this))));

        findPreference("enable_analytics").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Applies the new value right away; PanoSphereApplication applies the stored one
                // at each start. Returning true lets the preference store the value.
                FirebaseAnalytics.getInstance(SettingsActivity.this).setAnalyticsCollectionEnabled((Boolean) newValue);
                return true;
            }
        });

        findPreference("reset_help").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Clears the record of help messages already shown, then confirms with a toast.
                Settings.getInstance(SettingsActivity.this).resetHelpMessages(SettingsActivity.this);
                Toast.makeText(SettingsActivity.this, R.string.message_help_reset, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
    }
}
