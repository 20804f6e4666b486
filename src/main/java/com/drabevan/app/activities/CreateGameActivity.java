/*
 * Collects the settings for a new cash table or, when the launching Intent carries
 * isTournament=true, a tournament, and returns them to the caller as extras on a RESULT_OK Intent.
 * setupUI builds one row per parameter in params_container; each row starts from the value last
 * kept in the default SharedPreferences and writes every change back at once. For cash tables, the
 * stakes slider, the adjust-blinds pickers and the ante flag all work on mStakes, mBlinds and
 * mWithAnte through the chain updateStakes → updateBlinds → updateBuyIn and label refresh. Losing
 * Wi-Fi closes the screen, and the UsagesController listener hides the "new" badges of options
 * already tried.
 */
package com.drabevan.app.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.UiThread;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drabevan.app.NativeLib;
import com.drabevan.app.DrabeVan;
import com.drabevan.app.R;
import com.drabevan.app.UIViews.ExtendedEditText;
import com.drabevan.app.UIViews.Slider;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.PremiumOptionsController;
import com.drabevan.app.controllers.UsagesController;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.Blinds;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.Stakes;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.GameConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CreateGameActivity extends DialogWhenLargeBaseActivity {

	private TextView mTableNameTextView;
	private TextView mStakesTextView;
	private TextView mBuyInTextView;
	private Slider	 mStakesSlider;
	private SeekBar  mMinBuyInSlider;
	private SeekBar  mMaxBuyInSlider;
	private Menu	 mMenu;

	private LayoutInflater		mLayoutInflater;
	private SharedPreferences 	mPreferences;

	private GameType			mGameType;
	private BettingType         mBettingType;
    /**
     * Preset from GameConstants.STAKES chosen by the stakes slider; the adjust-blinds pickers take
     * their ranges from it, and updateWithAnte takes its fallback ante from it.
     */
    Stakes                      mStakes;
    /**
     * Blinds actually offered. They start as the preset's blinds, the adjust dialog can replace
     * them, and they can hold a non-zero ante while mWithAnte is false.
     */
    Blinds                      mBlinds;
    /**
     * Ante switch; the label, the slider marker and the result all check it instead of relying on
     * mBlinds.ante alone.
     */
    boolean                     mWithAnte;
    private int                 mStartingStack;
    private int                 mInterval;
	private DrabeVan 			mApp;

	private boolean 			mIsTournament;

    /**
     * A slider at progress p stands for min + p * step, and a value v goes back to progress (v -
     * min) / step; the same mapping holds for the interval constants below.
     */
    final int startingStackStep   = GameConstants.STEP_STARTING_STACK;
    final int startingStackMin    = GameConstants.MIN_STARTING_STACK;
    final int startingStackMax    = GameConstants.MAX_STARTING_STACK;
    final int startingStackDefault= GameConstants.DEFAULT_STARTING_STACK;

    final int intervalStep   	  = GameConstants.STEP_INTERVAL;
    final int intervalMin    	  = GameConstants.MIN_INTERVAL;
    final int intervalMax    	  = GameConstants.MAX_INTERVAL;
    final int intervalDefault     = GameConstants.DEFAULT_INTERVAL;

    private UsagesController.Listener mUsagesListener;

    private DrabeVan.WifiStateListener mWifiStateListener;

    /**
     * Maps a usage string resource id to its row's "new" badge view. setupGameParam and
     * setupBettingParam fill it, and updateOptionUsages walks it.
     */
    private final HashMap<Integer, View> mUsagesViews = new HashMap<>();

	public CreateGameActivity ()
	{
		super(370);
	}

    /**
     * Both buy-ins are counted in big blinds, and each slider's progress is an offset: the min
     * slider counts up from MIN_MIN_BUY_IN and tops out at DEFAULT_BUY_IN, while the max slider
     * counts up from DEFAULT_BUY_IN. The two ranges only meet at DEFAULT_BUY_IN, so min can never
     * exceed max. Needs mBlinds and both sliders, so it only works after setupBuyInParam and the
     * cash branch of setupUI have run.
     */
    private void updateBuyIn ()
    {
    	int minBuyIn = GameConstants.MIN_MIN_BUY_IN + mMinBuyInSlider.getProgress();
		int maxBuyIn = GameConstants.DEFAULT_BUY_IN + mMaxBuyInSlider.getProgress();

    	SharedPreferences.Editor editor = mPreferences.edit();

		editor.putInt("minBuyIn", minBuyIn);
    	editor.putInt("maxBuyIn", maxBuyIn);

    	editor.apply();

    	// True when the big blind isn't a whole multiple of 100: bb 250 gives 250 % 100 = 50, so
    	// true; bb 200 gives false.
    	boolean smallValues = (mBlinds.bb % 100) > 0;
		Resources res = getResources();

    	// Both ends equal only when the min slider is at its maximum and the max slider at zero,
    	// which makes both DEFAULT_BUY_IN; the label then shows one amount. Amounts are buy-ins
    	// times the big blind, so 40 with bb 200 shows 8000.
    	if (minBuyIn == maxBuyIn) {
    		mBuyInTextView.setText(res.getString(R.string.DIALOG_CREATE_GAME_MESSAGE_BUYIN_AMOUNT_SINGLE,
				Utils.convertAmountToFullCashString(minBuyIn*mBlinds.bb, smallValues)));
    	} else {
    		mBuyInTextView.setText(res.getString(R.string.DIALOG_CREATE_GAME_MESSAGE_BUYIN_AMOUNT,
    			Utils.convertAmountToFullCashString(minBuyIn*mBlinds.bb, smallValues),
				Utils.convertAmountToFullCashString(maxBuyIn*mBlinds.bb, smallValues)));
    	}
    }

	/**
	 * Moving to a preset drops any custom blinds: mBlinds is reset to the preset's blinds, which
	 * are persisted along with the index.
	 */
	private void updateStakes(int stakesIndex)
	{
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putInt("stakesIndex", stakesIndex);
		editor.apply();

		mStakes = GameConstants.STAKES[stakesIndex];
		
		updateBlinds(mStakes.blinds);
    }

    /**
     * Persists sb, bb and ante as ints, then refreshes everything that depends on the blinds. The
     * buy-in label has to be redone too, because its amounts are multiples of bb.
     */
    private void updateBlinds(Blinds blinds)
    {
		mBlinds = blinds;

    	SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putInt("sb", (int)mBlinds.sb);
    	editor.putInt("bb", (int)mBlinds.bb);
    	editor.putInt("ante", (int)mBlinds.ante);
    	editor.apply();

    	updateBuyIn();
		updateStakesTextView();
		updateStakesSlider();
    }

	private void updateWithAnte(boolean withAnte)
	{
		mWithAnte = withAnte;
		// Switching the ante on while the blinds have none borrows the preset's ante, so the label
		// shows one. Switching it off leaves mBlinds.ante as it is.
		if (mWithAnte && mBlinds.ante == 0) mBlinds.ante = mStakes.blinds.ante;

		SharedPreferences.Editor editor = mPreferences.edit();
    	editor.putBoolean("withAnte", mWithAnte);
    	editor.apply();

		updateStakesTextView();
		updateStakesSlider();
	}

    /**
     * An empty name shows an error on the row and disables the create action. Names arriving from
     * the edit dialog are already trimmed, so all-space input counts as empty.
     */
    private void updateTableNameTextView(String tableName)
    {
		mTableNameTextView.setText(tableName);
		if (tableName.isEmpty())
			mTableNameTextView.setError("Missing name");
		else
			mTableNameTextView.setError(null);
	
	    updateCreateButton(tableName);
    }

	private void updateStakesTextView() {

		String small = Utils.convertAmountToCashString(mBlinds.sb);
		String big = Utils.convertAmountToCashString(mBlinds.bb);

		// The ante is shown only when the switch is on and the amount is positive, so a leftover
		// ante with the switch off stays hidden.
		if (mWithAnte && mBlinds.ante > 0) {
			String ante = Utils.convertAmountToCashString(mBlinds.ante);

			mStakesTextView.setText(getResources().getString(R.string.DIALOG_CREATE_GAME_MESSAGE_BLINDS_AMOUNT_ANTE, small, big, ante));
		} else {
			mStakesTextView.setText(getResources().getString(R.string.DIALOG_CREATE_GAME_MESSAGE_BLINDS_AMOUNT, small, big));
		}
	}

	private void updateStakesSlider() {
		// The slider is marked unused whenever areEqual reports that mBlinds differs from the
		// preset's blinds under the current ante flag, for example after the adjust dialog changed
		// the big blind.
		mStakesSlider.setUnused(!mStakes.blinds.areEqual(mBlinds, mWithAnte));
	}

	private void updateCreateButton(String tableName)
	{
		// The menu doesn't exist until onCreateOptionsMenu, which calls this again once it does.
		if (mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.action_create);
			item.setEnabled(!tableName.isEmpty());
		}
	}

	@Override
	protected void onPause ()
	{
		Utils.logMessage("CreateGameActivity.onPause()");

		super.onPause();

        // Pairs with the addListener in onResume, so badge updates only reach a visible activity.
        UsagesController.instance.removeListener(mUsagesListener);
	}

	@Override
	protected void onResume ()
	{
		Utils.logMessage("CreateGameActivity.onResume()");

		super.onResume();

        UsagesController.instance.addListener(mUsagesListener);
        // Refreshes right away because usages recorded while paused sent no callback here.
        updateOptionUsages();
	}

	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		setContentView(R.layout.activity_create_game);

        Intent intent = getIntent();
		// A missing Intent or missing extra means a cash table.
		mIsTournament = intent != null && intent.getBooleanExtra("isTournament", false);

		setTitle(mIsTournament ? R.string.DIALOG_CREATE_GAME_SNG_TITLE : R.string.DIALOG_CREATE_GAME_CASH_TITLE);

		// Must follow setContentView, because params_container comes from that layout.
		setupUI((ViewGroup)findViewById(R.id.params_container));

		mApp = (DrabeVan)getApplication();
        synchronized (mApp) {
			mApp.registerWifiStateListener(mWifiStateListener = new DrabeVan.WifiStateListener() {
				@Override
				public void onUpdated() {
					updateWifiState(mApp.hasWifi());
				}

				@Override
				public void showDisableMobileDataMessage() {
				}

				@Override
				public void hideDisableMobileDataMessage() {
				}
			});
			// Checks the current state once, since the listener only reports later changes; with
			// no Wi-Fi the activity finishes straight away.
			updateWifiState(mApp.hasWifi());
        }

        // Created in onCreate, before onResume first registers it.
        mUsagesListener = new UsagesController.Listener() {
            @Override
            public void onUpdated ()
            {
                updateOptionUsages();
            }
        };
	}

	@Override
	protected void onDestroy ()
	{
		// Pairs with registerWifiStateListener in onCreate.
		mApp.unregisterWifiStateListener(mWifiStateListener);

		super.onDestroy();
	}

	private void updateWifiState (final boolean hasWifi)
	{
		// runOnUiThread runs the body at once when already on the UI thread and posts it
		// otherwise. Finishing here sets no result, so the caller receives RESULT_CANCELED.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!hasWifi) finish();
			}
		});
	}

    private void updateOptionUsages ()
    {
        for (Map.Entry<Integer, View> entry : mUsagesViews.entrySet()) {
            // A badge stays visible until UsagesController reports its option as used.
            boolean visible = !UsagesController.instance.isUsed(entry.getKey());
            Utils.setViewVisibility(entry.getValue(), visible);
        }
    }

    @UiThread
    private void setupUI(final ViewGroup container) {

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mLayoutInflater = getLayoutInflater();

		// Clears the container so every row is rebuilt from scratch.
		container.removeAllViews();

		setupTableNameParam(container);
		addSeparator(container);

		// Tournaments get starting stack and level interval rows; cash tables get blinds and
		// buy-in rows. The field sets left unused stay at their defaults and are never sent.
		if (mIsTournament) {
			setupStartingStackParam(container);
			addSeparator(container);
			setupIntervalParam(container);
		} else {
			setupBlindsParam(container);
			addSeparator(container);
			setupBuyInParam(container);
		}

		addSeparator(container);

		setupGameParam(container);
		addSeparator(container);
		setupBettingParam(container);

		if (!mIsTournament) {
			// Read before updateStakes below, because updateStakes writes the preset's sb, bb and
			// ante over these keys. The -1 defaults apply when a key was never saved.
			Blinds blinds = new Blinds(
				mPreferences.getInt("sb", -1),
				mPreferences.getInt("bb", -1),
				mPreferences.getInt("ante", -1)
			);

			boolean withAnte = mPreferences.getBoolean("withAnte", GameConstants.DEFAULT_WITH_ANTE);

			// Sets mStakes and mBlinds from the slider. The fallback below and updateWithAnte both
			// need mStakes.
			updateStakes(mStakesSlider.getProgress());
			// When areValid rejects the stored triple, the preset's blinds are copied into a new
			// Blinds, and its ante is zeroed if the switch is off.
			if (!blinds.areValid()) {
				blinds = new Blinds(mStakes.blinds.sb, mStakes.blinds.bb, mStakes.blinds.ante);
				if (!withAnte) {
					blinds.ante = 0;
				}
			}

			updateBlinds(blinds);
			updateBuyIn();
			// Runs last, so the label and slider marker reflect both the restored blinds and the
			// stored ante flag.
			updateWithAnte(withAnte);
		}
	}

	@UiThread
	private void addSeparator(ViewGroup container) {
		View itemView = mLayoutInflater.inflate(R.layout.create_param_separator, null, false);
		container.addView(itemView);
	}

	@UiThread
	private void setupTableNameParam(final ViewGroup container) {
		View itemView = mLayoutInflater.inflate(R.layout.create_param_text, null, false);
		ImageView icon = (ImageView) itemView.findViewById(R.id.item_param_icon);
		TextView name = (TextView) itemView.findViewById(R.id.item_param_name);
		final TextView text = (TextView) itemView.findViewById(R.id.item_param_text);

		// A stored name longer than the limit is cut to MAX_TABLE_NAME_LENGTH, the same limit the
		// edit dialog enforces.
		String tableName = mPreferences.getString("tableName", Constants.DEFAULT_TABLE_NAME);
		if (tableName.length() > GameConstants.MAX_TABLE_NAME_LENGTH) {
			tableName = tableName.substring(0, GameConstants.MAX_TABLE_NAME_LENGTH);
		}

		icon.setImageResource(R.drawable.icon_create_game_dialog);
		name.setText(R.string.DIALOG_CREATE_GAME_MESSAGE_TABLE);
		text.setText(tableName);

		itemView.setOnClickListener(new View.OnClickListener() {
			private ExtendedEditText mEditTextView;

			private void updateEditTextError() {
				boolean error = mEditTextView.getText().toString().isEmpty();
				mEditTextView.setInvalid(error);
			}

			@Override
			public void onClick(View v)
			{
				// Inflated with the container only so layout params resolve; it isn't attached.
				// Each click builds a new dialog and replaces mEditTextView.
				View dialogView = mLayoutInflater.inflate(R.layout.dialog_text_input, container, false);
				mEditTextView = (ExtendedEditText) dialogView.findViewById(R.id.param_dialog_item_text);
				mEditTextView.setText(text.getText());
				// LengthFilter caps typed and pasted text at MAX_TABLE_NAME_LENGTH characters.
				mEditTextView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(GameConstants.MAX_TABLE_NAME_LENGTH)});
				updateEditTextError();

				mEditTextView.addTextChangedListener(new TextWatcher() {

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}

					@Override
					public void afterTextChanged(Editable s) {
						// Every keystroke is trimmed, persisted and shown on the row at once, so
						// the OK button needs no listener: closing the dialog in any way keeps
						// what was typed.
						String tableName = s.toString().trim();

						SharedPreferences.Editor editor = mPreferences.edit();
						editor.putString("tableName", tableName);
						editor.apply();

						updateTableNameTextView(tableName);
						updateEditTextError();
					}
				});

				AlertDialog.Builder builder = new AlertDialog.Builder(CreateGameActivity.this)
					.setTitle(R.string.DIALOG_CREATE_GAME_MESSAGE_TABLE)
					.setIcon(R.drawable.icon_create_game_dialog)
					.setPositiveButton("OK", null)
					.setView(dialogView);

				final AlertDialog alertDialog = builder.create();

				mEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Done closes the dialog; returning false lets the keyboard's default
						// handling go on.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							alertDialog.dismiss();
						}
						return false;
					}
				});

				alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						// Focusing and selecting all once the dialog is shown lets the first
						// keystroke replace the old name.
						mEditTextView.requestFocus();
						mEditTextView.selectAll();
					}
				});

				alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				alertDialog.show();
			}
		});

		// Must be assigned before updateTableNameTextView, which writes to this field.
		mTableNameTextView = text;
		updateTableNameTextView(tableName);
		container.addView(itemView);
	}

    @UiThread
    private void setupStartingStackParam (final ViewGroup container)
    {
    	View itemView = mLayoutInflater.inflate(R.layout.create_param_slider, null, false);
    	ImageView icon = (ImageView) itemView.findViewById(R.id.item_param_icon);
    	TextView name = (TextView) itemView.findViewById(R.id.item_param_name);
    	final TextView text = (TextView) itemView.findViewById(R.id.item_param_text);
    	Slider slider = (Slider) itemView.findViewById(R.id.item_param_slider);

    	icon.setImageResource(R.drawable.icon_chip_stack);
    	name.setText(R.string.DIALOG_CREATE_GAME_MESSAGE_STARTING_STACK);

    	mStartingStack = mPreferences.getInt("startingStack", startingStackDefault);

		// Integer division: a range of 2000 with step 500 gives max 4.
		slider.setMax((startingStackMax - startingStackMin) / startingStackStep);
		// With step 500 and min 1000, a stored 3000 gives progress (3000 - 1000) / 500 = 4, and
		// the listener maps 4 back to 500 * 4 + 1000 = 3000. Math.max keeps values below min at
		// progress 0.
		slider.setSliderProgress(Math.max(0, (mStartingStack - startingStackMin) / startingStackStep));

    	slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    		}

    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
    		}

    		@Override
    		public void onProgressChanged(SeekBar seekBar, int seekValue, boolean fromUser)
    		{
                // Fires on user drags too, so each tick persists and relabels.
                mStartingStack = (startingStackStep * seekValue) + startingStackMin;

    			SharedPreferences.Editor editor = mPreferences.edit();
    			editor.putInt("startingStack", mStartingStack);
    			editor.apply();

    			text.setText(mStartingStack + "");
    		}
    	});

    	text.setText(mStartingStack + "");
    	container.addView(itemView);
    }

    @UiThread
    private void setupIntervalParam (final ViewGroup container)
    {
    	View itemView = mLayoutInflater.inflate(R.layout.create_param_slider, null, false);
    	ImageView icon = (ImageView) itemView.findViewById(R.id.item_param_icon);
    	TextView name = (TextView) itemView.findViewById(R.id.item_param_name);
    	final TextView text = (TextView) itemView.findViewById(R.id.item_param_text);
    	Slider slider = (Slider) itemView.findViewById(R.id.item_param_slider);

    	icon.setImageResource(R.drawable.icon_duration);
    	name.setText(R.string.DIALOG_CREATE_GAME_MESSAGE_INTERVAL);

    	mInterval = mPreferences.getInt("interval", intervalDefault);

		slider.setMax((intervalMax - intervalMin) / intervalStep);
		// Same mapping as the starting stack, with the label formatted by getIntervalString.
		slider.setSliderProgress(Math.max(0, (mInterval - intervalMin) / intervalStep));

    	slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    		}

    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
    		}

    		@Override
    		public void onProgressChanged(SeekBar seekBar, int seekValue, boolean fromUser)
    		{
                mInterval = (intervalStep * seekValue) + intervalMin;

    			SharedPreferences.Editor editor = mPreferences.edit();
    			editor.putInt("interval", mInterval);
    			editor.apply();

    			text.setText(Utils.getIntervalString(mInterval));
    		}
    	});

    	text.setText(Utils.getIntervalString(mInterval));
    	container.addView(itemView);
    }

	@UiThread
    private void setupBlindsParam (final ViewGroup container)
    {
		View itemView = mLayoutInflater.inflate(R.layout.create_param_slider, null, false);
		ImageView icon = (ImageView) itemView.findViewById(R.id.item_param_icon);
		TextView name = (TextView) itemView.findViewById(R.id.item_param_name);
		final TextView text = (TextView) itemView.findViewById(R.id.item_param_text);
		Slider slider = (Slider) itemView.findViewById(R.id.item_param_slider);
		ImageButton adjustBlindsButton = (ImageButton) itemView.findViewById(R.id.item_param_button);

		icon.setImageResource(R.drawable.icon_chip);
		name.setText(R.string.DIALOG_CREATE_GAME_MESSAGE_BLINDS);
        adjustBlindsButton.setVisibility(View.VISIBLE);

        // A stored index past the end of STAKES is clamped to the last preset; the lower end isn't
        // checked.
        int stakesIndex = Math.min(mPreferences.getInt("stakesIndex", GameConstants.DEFAULT_STAKES_INDEX), GameConstants.STAKES.length - 1);

		slider.setMax(GameConstants.STAKES.length - 1);
		slider.setSliderProgress(stakesIndex);

		slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int seekValue, boolean fromUser)
			{
				// Each tick resets the blinds to the new preset, dropping custom blinds from the
				// adjust dialog.
				updateStakes(seekValue);
				updateBuyIn();
			}
		});

        adjustBlindsButton.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick (View view)
    		{
    			onAdjustBlindsClicked(view);
    		}
        });

		// Kept so updateStakesTextView and updateStakesSlider can reach this row later.
		mStakesTextView = text;
		mStakesSlider = slider;
		container.addView(itemView);
    }

    @UiThread
    private void setupBuyInParam (final ViewGroup container)
    {
		View itemView = mLayoutInflater.inflate(R.layout.create_param_range, null, false);
    	ImageView icon = (ImageView) itemView.findViewById(R.id.item_param_icon);
    	TextView name = (TextView) itemView.findViewById(R.id.item_param_name);
    	final TextView text = (TextView) itemView.findViewById(R.id.item_param_text);
    	Slider minBuyInSlider = (Slider) itemView.findViewById(R.id.item_param_min_slider);
		Slider maxBuyInSlider = (Slider) itemView.findViewById(R.id.item_param_max_slider);

    	icon.setImageResource(R.drawable.icon_cash);
    	name.setText(R.string.DIALOG_CREATE_GAME_MESSAGE_BUYIN);

        int minBuyIn = mPreferences.getInt("minBuyIn", GameConstants.DEFAULT_MIN_BUY_IN);
        int maxBuyIn = mPreferences.getInt("maxBuyIn", GameConstants.DEFAULT_MAX_BUY_IN);

		// Each slider's max is the width of its half of the range, measured from DEFAULT_BUY_IN.
		minBuyInSlider.setMax((GameConstants.DEFAULT_BUY_IN - GameConstants.MIN_MIN_BUY_IN));
		maxBuyInSlider.setMax((GameConstants.MAX_MAX_BUY_IN - GameConstants.DEFAULT_BUY_IN));

		// Stored buy-ins are turned back into offsets from each slider's base.
		minBuyInSlider.setSliderProgress(minBuyIn - GameConstants.MIN_MIN_BUY_IN);
		maxBuyInSlider.setSliderProgress(maxBuyIn - GameConstants.DEFAULT_BUY_IN);

    	// One listener serves both sliders, since updateBuyIn reads both every time.
    	SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
    		@Override
    		public void onStartTrackingTouch(SeekBar seekBar) {
    		}

    		@Override
    		public void onStopTrackingTouch(SeekBar seekBar) {
    		}

    		@Override
    		public void onProgressChanged(SeekBar seekBar, int seekValue, boolean fromUser)
    		{
				updateBuyIn();
    		}
    	};

		minBuyInSlider.setOnSeekBarChangeListener(listener);
		maxBuyInSlider.setOnSeekBarChangeListener(listener);

    	mBuyInTextView = text;
		mMinBuyInSlider = minBuyInSlider;
		mMaxBuyInSlider = maxBuyInSlider;
    	container.addView(itemView);
    }

    @UiThread
    private void setupGameParam (final ViewGroup container)
    {
        View itemView = mLayoutInflater.inflate(R.layout.create_param_text, null, false);
    	ImageView icon = (ImageView) itemView.findViewById(R.id.item_param_icon);
    	TextView name = (TextView) itemView.findViewById(R.id.item_param_name);
    	final TextView text = (TextView) itemView.findViewById(R.id.item_param_text);

		String gameTypeString = mPreferences.getString("gameType", GameConstants.DEFAULT_GAME_TYPE.toString());
        // valueOf throws IllegalArgumentException for a stored string that names no constant.
        mGameType = GameType.valueOf(gameTypeString);

        // Over its premium limit, Omaha falls back to Hold'em in memory only; the stored
        // preference is left as it was.
        if (mGameType == GameType.Omaha && PremiumOptionsController.instance.isOverLimit(R.string.guard_omaha)) {
            mGameType = GameType.Holdem;
        }

    	icon.setImageResource(R.drawable.icon_cards);
    	name.setText(R.string.DIALOG_CREATE_GAME_MESSAGE_GAME);
        text.setText(NativeLib.getGameTypeDescription(mGameType.ordinal()));

        final View limitedMessageView = itemView.findViewById(R.id.item_param_limited_message);

        itemView.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick (View view)
    		{
    			// Item order must match itemDescriptions, because the dialog reports positions,
    			// not values.
    			final GameType[] itemsArray = {GameType.Holdem, GameType.Omaha};

    			ArrayList<String> itemDescriptions = new ArrayList<>();
    			for (GameType item : itemsArray) {
    				itemDescriptions.add(NativeLib.getGameTypeDescription(item.ordinal()));
    			}

				showRadioDialog(R.drawable.icon_cards,
						R.string.DIALOG_CREATE_GAME_MESSAGE_GAME,
						itemDescriptions,
						itemsArray,
						mGameType,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								AlertDialog alertDialog = (AlertDialog) dialog;
								GameType selectedValue = itemsArray[whichButton];

								// When premiumGuard returns true, the choice is refused and the
								// dialog stays open with Hold'em checked again. Otherwise it is
								// applied, persisted and the dialog is closed.
								if (selectedValue == GameType.Omaha && PremiumOptionsController.instance.premiumGuard(CreateGameActivity.this, R.string.guard_omaha)) {
									// Omaha is locked: put the selection back on the first item
									alertDialog.getListView().setItemChecked(0, true);
								} else {
									mGameType = itemsArray[whichButton];
									text.setText(NativeLib.getGameTypeDescription(mGameType.ordinal()));

									SharedPreferences.Editor editor = mPreferences.edit();
									editor.putString("gameType", mGameType.toString());
									editor.apply();

									dialog.dismiss();

									// The limited-use message is shown only while Omaha is
									// selected.
									Utils.setViewVisibility(limitedMessageView, mGameType == GameType.Omaha);
								}
							}
						});

				// Opening the chooser counts as using the option, whatever is picked, which hides
				// its badge through the usages listener.
				UsagesController.instance.use(R.string.usage_omaha);
			}
		});

        mUsagesViews.put(R.string.usage_omaha, itemView.findViewById(R.id.item_param_new_message));

        Utils.setViewVisibility(limitedMessageView, mGameType == GameType.Omaha);
    	container.addView(itemView);
    }

    @UiThread
    private void setupBettingParam (final ViewGroup container)
    {
        View itemView = mLayoutInflater.inflate(R.layout.create_param_text, null, false);
    	ImageView icon = (ImageView) itemView.findViewById(R.id.item_param_icon);
    	TextView name = (TextView) itemView.findViewById(R.id.item_param_name);
    	final TextView text = (TextView) itemView.findViewById(R.id.item_param_text);

		String bettingTypeString = mPreferences.getString("bettingType", GameConstants.DEFAULT_BETTING_TYPE.toString());
        // Same valueOf rule as the game type: an unknown stored name throws.
        mBettingType = BettingType.valueOf(bettingTypeString);

    	icon.setImageResource(R.drawable.icon_chip_stack);
    	name.setText(R.string.DIALOG_CREATE_GAME_MESSAGE_BETTING);
        text.setText(NativeLib.getBettingTypeDescription(mBettingType.ordinal()));

        final View limitedMessageView = itemView.findViewById(R.id.item_param_limited_message);

        itemView.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick (View view)
    		{
    			final BettingType[] itemsArray = {BettingType.NoLimit, BettingType.PotLimit};

    			ArrayList<String> itemDescriptions = new ArrayList<>();
    			for (BettingType item : itemsArray) {
    				itemDescriptions.add(NativeLib.getBettingTypeDescription(item.ordinal()));
    			}

				showRadioDialog(R.drawable.icon_chip_stack,
						R.string.DIALOG_CREATE_GAME_MESSAGE_BETTING,
						itemDescriptions,
						itemsArray,
						mBettingType,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Unlike the game type, no premium check applies here; pot limit
								// only shows the limited-use message.
								mBettingType = itemsArray[whichButton];
								text.setText(NativeLib.getBettingTypeDescription(mBettingType.ordinal()));

								SharedPreferences.Editor editor = mPreferences.edit();
								editor.putString("bettingType", mBettingType.toString());
								editor.apply();

								dialog.dismiss();

								Utils.setViewVisibility(limitedMessageView, mBettingType == BettingType.PotLimit);
							}
						});

				// Counted as used on opening, as with the game chooser.
				UsagesController.instance.use(R.string.usage_pot_limit);
			}
		});

        mUsagesViews.put(R.string.usage_pot_limit, itemView.findViewById(R.id.item_param_new_message));

        Utils.setViewVisibility(limitedMessageView, mBettingType == BettingType.PotLimit);
    	container.addView(itemView);
    }

	private void onAdjustBlindsClicked(View view)
	{
		View dialogView = mLayoutInflater.inflate(R.layout.layout_adjust_blinds, null, false);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(R.drawable.icon_chip)
				.setTitle(R.string.DIALOG_CREATE_GAME_MESSAGE_BLINDS)
				.setView(dialogView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		AlertDialog alertDialog = builder.create();

		// Shown before the pickers are looked up, so they are found in the dialog's installed
		// view. The OK button only closes the dialog; every picker change has already been applied
		// live.
		alertDialog.show();

		final NumberPicker sbPicker = (NumberPicker) alertDialog.findViewById(R.id.sbPicker);
		final NumberPicker bbPicker = (NumberPicker) alertDialog.findViewById(R.id.bbPicker);
		final NumberPicker antePicker = (NumberPicker) alertDialog.findViewById(R.id.antePicker);

		int ante = 0;
		// With the ante off, the ante picker starts at 0 even if mBlinds still holds an ante.
		if (mWithAnte) ante = (int) mBlinds.ante;

		// Picker indexes are steps: index i stands for range.min + i * range.step. The sb and bb
		// pickers share one range, so equal indexes mean equal amounts.
		setNumberPickerValues(sbPicker, (int) mStakes.range.min, (int) mStakes.range.max, (int) mBlinds.sb, (int) mStakes.range.step);
		setNumberPickerValues(bbPicker, (int) mStakes.range.min, (int) mStakes.range.max, (int) mBlinds.bb, (int) mStakes.range.step);
		setNumberPickerValues(antePicker, (int) mStakes.anteRange.min, (int) mStakes.anteRange.max, ante, (int) mStakes.anteRange.step);

		sbPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Blinds oldBlinds = mBlinds;
				Blinds newBlinds = new Blinds(
					mStakes.range.min + (newVal * mStakes.range.step),
					oldBlinds.bb,
					oldBlinds.ante
				);

				// Keeps sb ≤ bb by raising the big blind. With min 10 and step 10, moving sb to
				// index 5 (60) over a bb of 50 sets bb to 60 and moves the bb picker to index 5.
				// setValue doesn't fire the bb picker's listener, so newBlinds is fixed here.
				if (newBlinds.sb > newBlinds.bb) {
					bbPicker.setValue(sbPicker.getValue());
					newBlinds.bb = newBlinds.sb;
				}

				updateBlinds(newBlinds);
			}
		});

		bbPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Blinds oldBlinds = mBlinds;
				Blinds newBlinds = new Blinds(
					oldBlinds.sb,
					mStakes.range.min + (newVal * mStakes.range.step),
					oldBlinds.ante
				);

				// Mirror case: lowering bb under sb pulls sb down to the same amount.
				if (newBlinds.sb > newBlinds.bb) {
					sbPicker.setValue(bbPicker.getValue());
					newBlinds.sb = newBlinds.bb;
				}

				updateBlinds(newBlinds);
			}
		});

		antePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				// Same step mapping on the ante range.
				long ante = mStakes.anteRange.min + (newVal * mStakes.anteRange.step);
				Blinds oldBlinds = mBlinds;
				Blinds newBlinds = new Blinds(
					oldBlinds.sb,
					oldBlinds.bb,
					ante
				);

				updateBlinds(newBlinds);
				// The ante switch follows the picked amount, so choosing an ante of 0 turns it
				// off.
				updateWithAnte(newBlinds.ante > 0);
			}
		});
	}

	private <T> void showRadioDialog(int iconId, int captionId, ArrayList<String> itemDescriptions, T[] itemsArray, T currentItem, DialogInterface.OnClickListener selectedListener) {
		// indexOf gives -1 when currentItem isn't listed, and then no row starts checked.
		// selectedListener receives a row position, which the callers use to index itemsArray.
		int selectedIndex = Arrays.asList(itemsArray).indexOf(currentItem);
		ListAdapter dialogAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, itemDescriptions);

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(iconId)
				.setTitle(captionId)
				.setSingleChoiceItems(dialogAdapter, selectedIndex, selectedListener);
		builder.create().show();
	}

	private void setNumberPickerValues(NumberPicker numberPicker, int minValue, int maxValue, int value, int step) {
		ArrayList<String> valuesArrayList = new ArrayList<>();
		int valueIndex = 0;
		// The upper bound is excluded: min 10, max 50, step 10 lists 10, 20, 30, 40. A value that
		// isn't one of these, such as 50 or 35, leaves the selection at index 0.
		for (int v = minValue; v < maxValue; v += step) {
			String valueString = Utils.convertAmountToCashString(v);
			if (v == value) valueIndex = valuesArrayList.size();
			valuesArrayList.add(valueString);
		}

		String[] valueList = new String[valuesArrayList.size()];
		valuesArrayList.toArray(valueList);

		// Displayed labels are set before the max index so the range never exceeds the label
		// array; the min index keeps NumberPicker's default of 0.
		numberPicker.setDisplayedValues(valueList);
		numberPicker.setMaxValue(valueList.length - 1);
		numberPicker.setWrapSelectorWheel(false);
		numberPicker.setValue(valueIndex);
		// Blocking descendant focus keeps the picker's text field from taking focus, so values are
		// picked by scrolling only.
		numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
    	mMenu = menu;
        getMenuInflater().inflate(R.menu.create_game, menu);

        // setupUI may already have run, so the create action's enabled state is synced with the
        // current name.
        if (mTableNameTextView != null) {
        	updateCreateButton(mTableNameTextView.getText().toString());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId();

        boolean result = true;
        if (id == R.id.action_create) {
        	Intent intent = new Intent();
        	intent.putExtra("tableName", mTableNameTextView.getText().toString());
    		// The enums go in as Serializable extras.
    		intent.putExtra("gameType", mGameType);
    		intent.putExtra("bettingType", mBettingType);

        	if (mIsTournament) {
        		intent.putExtra("startingStack", mStartingStack);
    			intent.putExtra("interval", mInterval);
        	} else {
	    		intent.putExtra("sb", mBlinds.sb);
	    		intent.putExtra("bb", mBlinds.bb);
	    		// mBlinds may keep an ante while the ante is off; none is sent then.
	    		intent.putExtra("ante", mWithAnte ? mBlinds.ante : 0);
	    		// Recomputed from the sliders the same way as in updateBuyIn, so both buy-ins are
	    		// still counted in big blinds.
	    		intent.putExtra("minBuyIn", mMinBuyInSlider.getProgress() + GameConstants.MIN_MIN_BUY_IN);
	    		intent.putExtra("maxBuyIn", mMaxBuyInSlider.getProgress() + GameConstants.DEFAULT_BUY_IN);
        	}

        	setResult(RESULT_OK, intent);

        	finish();
        } else if (id == R.id.action_help) {
	    	Intent intent = new Intent(CreateGameActivity.this, HelpActivity.class);
	    	intent.putExtra("help_tab", "Games");
	    	startActivity(intent);
        } else {
            // Any other item goes to the base activity, which decides the return value.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
