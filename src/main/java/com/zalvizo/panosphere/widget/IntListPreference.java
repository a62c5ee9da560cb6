/*
 * ListPreference whose value is stored in SharedPreferences as an int while the list still works
 * with strings, converting in both directions.
 */
package com.zalvizo.panosphere.widget;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class IntListPreference extends ListPreference {
    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreference(Context context) {
        super(context);
    }

    /**
     * If the key exists, reads it as an int (default 0) and returns its decimal text; otherwise
     * returns the caller's default.
     */
    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
    }

    @Override
    protected boolean persistString(String value) {
        if (value == null) {
            return false;
        }
        else {
            return persistInt(Integer.valueOf(value));
        }
    }
}
