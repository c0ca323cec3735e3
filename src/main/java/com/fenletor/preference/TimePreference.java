/*
 * Edits a time of day in a dialog with a 24-hour TimePicker and stores it as zero-padded "HH:mm"
 * text. The hour and minute fields carry the value between dialogs. onSetInitialValue fills them
 * from the stored or default text, onBindDialogView copies them into the picker, and a confirmed
 * close reads the picker back through setTime. setTime also persists the text and shows it as the
 * summary.
 */
package com.fenletor.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * A preference holding a time of day, picked in a dialog and stored as the text "HH:mm"
 * (e.g. scheduleRebootTime).
 */
public class TimePreference extends DialogPreference {
    private static final String DEFAULT_TIME = "00:00";

    private int hour = 0;
    private int minute = 0;
    private TimePicker picker;

    public TimePreference(Context context, AttributeSet attrs) {
        // Passes the platform dialog-preference style as the default style attribute.
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public TimePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    /**
     * The hour of an "HH:mm" text, 0 when it cannot be read.
     */
    public static int getHour(String time) {
        return parsePart(time, 0);
    }

    /**
     * The minute of an "HH:mm" text, 0 when it cannot be read.
     */
    public static int getMinute(String time) {
        return parsePart(time, 1);
    }

    private static int parsePart(String time, int index) {
        try {
            // Any failure gives 0: null text, a missing part ("7" has no minute) or a part that is
            // not a number.
            return Integer.parseInt(time.split(":")[index].trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /**
     * The current value as "HH:mm".
     */
    public String getTimeString() {
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        // A fresh picker is made for each dialog, in 24-hour mode so its values match the HH:mm
        // text.
        picker.setIs24HourView(true);
        return picker;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (positiveResult) {
            // Clearing focus takes in a value still being typed into a picker field before it is
            // read.
            picker.clearFocus();
            String time = String.format(Locale.US, "%02d:%02d", picker.getCurrentHour(), picker.getCurrentMinute());
            // If a change listener refuses the value, nothing is stored and the fields keep the
            // old time.
            if (callChangeListener(time)) {
                setTime(time);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // With no android:defaultValue the fallback is midnight.
        String fallback = defaultValue == null ? DEFAULT_TIME : defaultValue.toString();
        setTime(restorePersistedValue ? getPersistedString(fallback) : fallback);
    }

    private void setTime(String time) {
        hour = getHour(time);
        minute = getMinute(time);
        // The normalized text is stored, so "7:5" is kept as "07:05".
        persistString(getTimeString());
        setSummary(getTimeString());
    }
}
