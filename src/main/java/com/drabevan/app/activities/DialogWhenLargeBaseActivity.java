/*
 * On a large screen, switches the activity to popup display after the normal onCreate. If the
 * subclass supplied a positive height in dp, that height is converted to pixels and passed along.
 */
package com.drabevan.app.activities;

import android.app.Activity;
import android.os.Bundle;

import com.drabevan.app.Utils;

public class DialogWhenLargeBaseActivity extends Activity {
	private final int mHeightDp;
	private boolean mIsDialog;            // true when shown as a popup on a large screen


	protected DialogWhenLargeBaseActivity() {
		this(0);
	}
	protected DialogWhenLargeBaseActivity(int heightDp) {
		mHeightDp = heightDp;
	}

	@Override
	protected void onCreate(Bundle inState) {
		super.onCreate(inState);
		
		if (Utils.isLargeScreen(this)) {
			mIsDialog = true;
			// Zero, which the no-argument constructor passes, or a negative height uses the
			// showAsPopup overload that takes no height.
			if(mHeightDp>0) 
				Utils.showAsPopup(this,(int)Utils.convertUnitsToPixels(this, mHeightDp));
			else
				Utils.showAsPopup(this);

		}
	}

	

}
