/*
 * Preference that opens a dialog holding a SystemInfoView and uses the device's Android ID, read
 * from secure settings, as its summary text.
 */
package com.fenletor.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.View;

import com.fenletor.view.SystemInfoView;

public class SystemInfoPreference extends DialogPreference {

	public SystemInfoPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SystemInfoPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View onCreateDialogView() {
		return new SystemInfoView(getContext());
	}

	@Override
	public CharSequence getSummary() {
		// Read afresh on every call, so any summary set elsewhere through the base class is never
		// shown.
		return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}


}
