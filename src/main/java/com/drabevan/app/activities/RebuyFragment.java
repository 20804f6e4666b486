/*
 * Slider dialog for topping up a player's stack. The slider chooses the new total, which is shown
 * in the title, while the text view shows the difference from the current stack. The positive
 * button hands that difference to the attached activity, which must implement OnRebuyListener. The
 * current stack is read from the arguments when the dialog is created, before setupUI runs on
 * show.
 */
package com.drabevan.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.drabevan.app.R;

public class RebuyFragment extends SliderFragmentBase {

	public static final String CURRENT_STACK_KEY = "currentStack";

	private OnRebuyListener mListener;
	private int mCurrentStack;
	private TextView mRebuyAmountTextView;

	public RebuyFragment(){
		super(R.layout.dialog_rebuy, R.id.rebuySlider,
				R.string.DIALOG_REBUY_TITLE, R.string.DIALOG_REBUY_BUTTON_POSITIVE, R.string.DIALOG_REBUY_BUTTON_NEGATIVE);
	}

	public interface OnRebuyListener {
		public void onRebuy(int amount);
	}

	@Override
	protected void updateAmount(int amount) {	
		super.updateAmount(amount);
		mDialog.setTitle(getResources().getString(R.string.DIALOG_REBUY_TITLE, 
				convertToString(mCurrentAmount)));
		mRebuyAmountTextView.setText(convertToString(mCurrentAmount-mCurrentStack));
		// Example: with a stack of 500, a total of 500 disables the button, while 800 enables it
		// and shows 300. This means the positive path never reports zero or a negative rebuy.
		mPositiveButton.setEnabled(mCurrentAmount>mCurrentStack);
	}
	
	@Override
	protected void onPositiveButtonClicked(){
		mListener.onRebuy(mCurrentAmount-mCurrentStack);
	}
	
	@Override
	protected void onNegativeButtonClicked(){		
	}
	
	@Override
	protected void setupUI(View rootView){
		mRebuyAmountTextView = (TextView) rootView.findViewById(R.id.rebuyAmountTextView);
		TextView messageView = (TextView)rootView.findViewById(R.id.dialog_rebuy_message);
		messageView.setText(R.string.DIALOG_REBUY_MESSAGE);
		// The base setupUI calls updateAmount, which uses mRebuyAmountTextView, so that view must
		// be found first.
		super.setupUI(rootView);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Bundle args = getArguments();
		// setupUI and updateAmount run only once the dialog is shown, so this value is set before
		// first use.
		mCurrentStack = args.getInt(CURRENT_STACK_KEY);
		
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnRebuyListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnJoinGameListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so the fragment keeps no reference to an activity it has left.
		mListener = null;
	}

}
