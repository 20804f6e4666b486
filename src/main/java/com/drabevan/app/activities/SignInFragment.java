/*
 * Join-game dialog combining a player-name field with a buy-in slider. The name is prefilled from
 * the default SharedPreferences and written back, trimmed, on every edit. The positive button
 * sends the name and amount to the attached OnJoinGameListener, and the negative button or a
 * cancel calls onCancel. The arguments supply an optional error message for the name field, a
 * string resource for the label and an optional icon resource.
 */
package com.drabevan.app.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabevan.app.R;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.GameConstants;

public class SignInFragment extends SliderFragmentBase {

	/**
	 * Argument keys: MESSAGE is an error text for the name field, LABEL is a string resource id,
	 * and ICON is a drawable id that defaults to -1 when absent.
	 */
	public static final String MESSAGE="message";
	public static final String LABEL="label";
	public static final String ICON="icon";
	
	private OnJoinGameListener mListener;
	private TextView mPlayerNameTextView;
	private TextView mBuyInTextView;
	private SharedPreferences mPreferences;
	private String mMessage;
	private int mLabel;
	private int mIcon;

	public SignInFragment(){
		super(R.layout.dialog_join, R.id.buyInSlider,
				R.string.DIALOG_JOIN_GAME_TITLE, R.string.DIALOG_JOIN_GAME_BUTTON_POSITIVE, 
				R.string.DIALOG_JOIN_GAME_BUTTON_NEGATIVE);
	}

	public interface OnJoinGameListener {
		public void onJoin(String playerName, int amount);
		public void onCancel();
	}

	@Override
	protected void updateAmount(int amount) {	
		super.updateAmount(amount);
		mBuyInTextView.setText(convertToString(mCurrentAmount));
	}
	
	@Override
	protected void onPositiveButtonClicked(){
		// The name is sent exactly as it stands in the field, while the stored preference holds
		// the trimmed form.
		mListener.onJoin(mPlayerNameTextView.getText().toString(), mCurrentAmount);
	}
	
	@Override
	protected void onNegativeButtonClicked(){		
		mListener.onCancel();
	}
	
	@Override
	public void onCancel(DialogInterface dialog){
		// A dialog cancel reports to the listener the same way the negative button does.
		mListener.onCancel();
	}
	
	@Override
	protected void setupUI(View rootView){		
		mPlayerNameTextView = (TextView) rootView.findViewById(R.id.playerNameTextView);
		mBuyInTextView = (TextView) rootView.findViewById(R.id.buyInTextView);
		// The preference key is the text of the pref_player_name resource;
		// Constants.DEFAULT_PLAYER_NAME is used when nothing is stored.
		mPlayerNameTextView.setText(mPreferences.getString(getResources().getString(R.string.pref_player_name), Constants.DEFAULT_PLAYER_NAME));
		mPlayerNameTextView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(GameConstants.MAX_USER_NAME_LENGTH)});		
		if(mMessage!=null){
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				mPlayerNameTextView.requestFocus();
			}
			mPlayerNameTextView.setError(mMessage);
		}
		if(mPlayerNameTextView.getText().length() > GameConstants.MAX_USER_NAME_LENGTH){
			mPlayerNameTextView.setText(mPlayerNameTextView.getText().subSequence(0, GameConstants.MAX_USER_NAME_LENGTH));
		}
		TextView messageView = (TextView)rootView.findViewById(R.id.dialog_join_game_message);
		messageView.setText(mLabel);
		// Without an ICON argument mIcon is -1, so the image view is left as inflated.
		if(mIcon>=0){
			ImageView iconView = (ImageView)rootView.findViewById(R.id.dialog_join_game_icon);	
			iconView.setImageResource(mIcon);
		}
		// Called after this class's views are found, because the base calls updateAmount, which
		// this class overrides to write into mBuyInTextView.
		super.setupUI(rootView);
		
		// The watcher is attached only after the prefill and truncation, so those setText calls
		// write nothing to preferences.
		mPlayerNameTextView.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable s) {
				String playerName = s.toString().trim();
				final SharedPreferences.Editor edit = mPreferences.edit();
				edit.putString(getResources().getString(R.string.pref_player_name), playerName);
				edit.apply();
				// The text is trimmed first, so a name of only spaces disables the positive
				// button.
				mPositiveButton.setEnabled(!playerName.isEmpty());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}       	
		});  
		
		// This initial check uses the untrimmed text, while the watcher uses the trimmed text.
		mPositiveButton.setEnabled(!mPlayerNameTextView.getText().toString().isEmpty());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		Bundle args = this.getArguments();

		mMessage = args.getString(MESSAGE);
		mLabel=args.getInt(LABEL);
		mIcon=args.getInt(ICON, -1);		
		return dialog;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fetched on attach so the preferences exist before setupUI runs from the dialog's show
		// listener.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		try {
			mListener = (OnJoinGameListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnJoinGameListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

}
