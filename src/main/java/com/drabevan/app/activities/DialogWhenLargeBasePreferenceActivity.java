package com.drabevan.app.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.drabevan.app.Utils;

/**
 * Preference counterpart that shows itself as a popup on large screens.
 */
public class DialogWhenLargeBasePreferenceActivity extends PreferenceActivity {
	private boolean mIsDialog;            // true when shown as a popup on a large screen
	
	

	@Override
	protected void onCreate(Bundle inState) {
		// Runs before super.onCreate, unlike the plain activity base.
		if (Utils.isLargeScreen(this)) {
			mIsDialog = true;
			Utils.showAsPopup(this);
		}
		
		super.onCreate(inState);
		
	}

	

}
