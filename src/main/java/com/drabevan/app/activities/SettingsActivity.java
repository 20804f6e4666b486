package com.drabevan.app.activities;

import android.os.Bundle;

import com.drabevan.app.R;

/**
 * The preference screen; Settings hears every change through the shared preferences.
 */
public class SettingsActivity extends DialogWhenLargeBasePreferenceActivity {

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		// The preferences save their own values, so this screen needs no listeners.
		addPreferencesFromResource(R.xml.preferences);
	}
}
