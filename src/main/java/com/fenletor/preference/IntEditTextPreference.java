package com.fenletor.preference;

import android.content.Context;
import android.preference.EditTextPreference;
import android.text.InputType;
import android.util.AttributeSet;

/**
 * An EditTextPreference whose value is stored as an int (read back with getInt, e.g.
 * updateInterval and delayOnStartUpTime). Text that is not a whole number is not stored.
 */
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context) {
        super(context);
        init();
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        if (!shouldPersist() || !getSharedPreferences().contains(getKey())) {
            return defaultReturnValue;
        }
        return String.valueOf(getPersistedInt(0));
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return false;
        }
    }
}
