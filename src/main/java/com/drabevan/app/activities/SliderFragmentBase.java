/*
 * Base dialog fragment for choosing an amount with a Slider. onCreateDialog reads the bounds,
 * step, start amount and chips-or-cash mode from the arguments, then builds an AlertDialog around
 * the subclass layout. setupUI runs only when the dialog is shown, once the buttons exist. Slider
 * progress counts steps, and onProgressChanged maps each step back to an amount passed to
 * updateAmount. Subclasses override updateAmount, setupUI and the two button callbacks, calling
 * the base versions.
 */
package com.drabevan.app.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.SeekBar;

import com.drabevan.app.UIViews.Slider;
import com.drabevan.app.Utils;
import com.drabevan.app.util.CashAmountConverter;
import com.drabevan.app.util.ChipsAmountConverter;
import com.drabevan.app.util.IAmountConverter;

import junit.framework.Assert;

public abstract class SliderFragmentBase extends DialogFragment {

	protected int mMinAmount;
	protected int mMaxAmount;
	/**
	 * Slider granularity, in the same units as the amounts; it must be nonzero because setupUI
	 * divides by it.
	 */
	protected int mStep;
	/**
	 * Kept within [mMinAmount, mMaxAmount], which the asserts check on every update.
	 */
	protected int mCurrentAmount;
	protected IAmountConverter mAmountConverter;

	protected Slider mSlider;
	protected Button mPositiveButton;
	protected Dialog mDialog;
	
	/**
	 * Resource ids fixed by each subclass constructor.
	 */
	protected final int mLayout;
	protected final int mSliderId;
	protected final int mTitleString;
	protected final int mPositiveString;
	protected final int mNegativeString;
	
	public static final String MIN_AMOUNT_KEY = "minAmount";
	public static final String MAX_AMOUNT_KEY = "maxAmount";
	public static final String STEP_KEY = "step";
	public static final String CURRENT_AMOUNT_KEY = "currentAmount";
	public static final String AMOUNT_IN_CHIPS = "amountInChips";
	protected SliderFragmentBase(int layout, int sliderId,
			int titleString, int positiveString, int negativeString){
		mLayout = layout;
		mSliderId = sliderId;
		mTitleString = titleString;
		mPositiveString = positiveString;
		mNegativeString = negativeString;
	}

	protected abstract void onPositiveButtonClicked();
	protected abstract void onNegativeButtonClicked();

	protected String convertToString(int amount) {
		// Example: a step of 50 leaves 50 after % 100, so fractions are shown, while a step of 200
		// leaves 0, so they are not.
		boolean addFraction = (mStep % 100 > 0);
		return mAmountConverter.toFullString(amount, addFraction);
	}

	protected void updateAmount(int amount){
		mCurrentAmount = amount;	
		// junit's Assert throws AssertionFailedError at runtime whenever the condition fails; it
		// is not turned off like a Java assert statement.
		Assert.assertTrue(mMinAmount <= mCurrentAmount);
		Assert.assertTrue(mCurrentAmount <= mMaxAmount);	
	}

	protected void setupUI(View rootView) {	
		// slider
		mSlider = (Slider) rootView.findViewById(mSliderId);
		// E.g. min 150, max 1000, step 100: the step multiples 200 to 1000 above the offset
		// minimum give max progress 9; the last is the highest multiple not above the maximum.
		mSlider.setMax(mMaxAmount / mStep - mMinAmount / mStep);
		// Example: min 200, current 500 and step 100 give a starting progress of 3, which
		// onProgressChanged maps back to 500.
		mSlider.setSliderProgress((mCurrentAmount - mMinAmount) / mStep);
		// Key presses move progress, which counts in steps, so a key press moves one step.
		mSlider.setKeyProgressIncrement(1);
		mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Example: with min 150 and step 100, progress 0 gives 150, progress 1 gives 250 -
				// 50 = 200, and progress 9 gives 1000. Every step after the first therefore lands
				// on a multiple of the step.
				int newAmount = progress * mStep + mMinAmount;
				if (progress > 0 && (mMinAmount % mStep > 0)) {
					newAmount -= (mMinAmount % mStep);
				}
				updateAmount(newAmount);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});     	    

		// After the asserts this only happens when max equals min, so the amount is fixed and the
		// slider is hidden.
		if (mMaxAmount <= mMinAmount) {
			Utils.setViewVisibility(mSlider, false);
		}

		// Runs the subclass update once with the starting amount, so the title and text views show
		// it before any slider move.
		updateAmount(mCurrentAmount);


	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = this.getArguments();
		mMinAmount=args.getInt(MIN_AMOUNT_KEY);
		mMaxAmount = args.getInt(MAX_AMOUNT_KEY);
		mCurrentAmount = args.getInt(CURRENT_AMOUNT_KEY);
		// When no step is given it defaults to 1, so each slider step is one unit.
		mStep = args.getInt(STEP_KEY, 1);
		boolean amountInChips = args.getBoolean(AMOUNT_IN_CHIPS);
		
		mAmountConverter = amountInChips? new ChipsAmountConverter() : new CashAmountConverter(); 
		
		Assert.assertTrue(mMinAmount <= mMaxAmount);		
		Assert.assertTrue(mMinAmount <= mCurrentAmount);
		Assert.assertTrue(mCurrentAmount <= mMaxAmount);

		LayoutInflater li = getActivity().getLayoutInflater();
		final View view = li.inflate(mLayout, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setTitle(mTitleString)
		.setPositiveButton(mPositiveString, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The dialog is dismissed before the subclass callback runs.
				dialog.dismiss();
				onPositiveButtonClicked();					
			}
		})
		.setNegativeButton(mNegativeString, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Dismissed, not cancelled: a cancel would also call onCancel.
				dialog.dismiss();
				onNegativeButtonClicked();
			}
		})
		.setCancelable(false)
		.setView(view);

		final AlertDialog dialog = builder.create();

		// AlertDialog.getButton returns null until the dialog is shown, so mPositiveButton,
		// mDialog and setupUI are set up here. This lets the updateAmount overrides use the button
		// and dialog safely.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface d) {
				mPositiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				mDialog = dialog;
				setupUI(view);					
			}
		});   
		// The soft keyboard starts hidden even when the layout holds a text field.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return dialog;
	}



}
