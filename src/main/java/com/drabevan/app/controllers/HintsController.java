package com.drabevan.app.controllers;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.drabevan.app.R;
import com.drabevan.app.UIViews.HintView;
import com.drabevan.app.util.Settings;

import java.util.Date;

/**
 * Drives the single shared HintView. Each show method fills in text, buttons and drawables, then
 * calls showHint, which displays it under a string resource id that keys the "already shown"
 * record.
 */
public class HintsController {
	/**
	 * Set each time a hint is displayed and reset to null by clearTimeout; null means no hint has
	 * been shown since the last reset.
	 */
	private Date mLastHintDate = null;
	private final HintView mHintView;
	private final SideMenuController mSideMenuController;
	private final DisplayMetrics mDisplayMetrics;

	public interface Listener {
		void onPositiveAction();
		void onNegativeAction();
	}

	public HintsController(HintView hintView, SideMenuController sideMenuController, DisplayMetrics displayMetrics) {
		mHintView = hintView;
		mSideMenuController = sideMenuController;
		mDisplayMetrics = displayMetrics;
	}

	public void clearTimeout() {
		mLastHintDate = null;
	}

	public boolean wasHintShownRecently() {
		return false;
	}

    private void showHint(final int hintId) {
        showHint(hintId, null);
    }

    /**
     * The side menu is hidden first so the hint is not shown under or beside it. Both buttons run
     * onAction before the caller's listener. By the time the listener runs, the hint is already
     * hidden and recorded as shown. The listener may be null.
     */
    private void showHint(final int hintId, final Listener listener) {
		mSideMenuController.hide();
		mHintView.show(new HintView.Listener() {
			@Override
			public void onPositiveAction() {
                onAction();
                if (listener != null) {
                    listener.onPositiveAction();
                }
			}

			@Override
			public void onNegativeAction() {
                onAction();
                if (listener != null) {
                    listener.onNegativeAction();
                }
			}

			@Override
			public void onAction() {
				// The hint id, a string resource id, is the key under which Settings remembers
				// that this hint was answered.
				Settings.instance.markHintShown(hintId);
				HintsController.this.hideHints();
			}
		});
		mLastHintDate = new Date();
	}

	public void hideHints() {
		mHintView.hide();
	}

	public void showDisconnectedHint(String host) {
		Resources resources = mHintView.getResources();
		// The host is formatted into the title string.
		mHintView.setText(resources.getString(R.string.HINT_DISCONNECT_TITLE, host), resources.getString(R.string.HINT_DISCONNECT_MESSAGE));
		mHintView.setButtons(false);
		// -1 clears a drawable slot, so no image from an earlier hint stays visible.
		mHintView.setPrimaryDrawable(-1);
		mHintView.setSecondaryDrawable(-1);
		showHint(R.string.hint_disconnect_show);
	}

    public void showPeekHint() {
        mHintView.setText(R.string.HINT_PEEK_TITLE, R.string.HINT_PEEK_MESSAGE);
        mHintView.setButtons(false);
        mHintView.setPrimaryDrawable(R.drawable.single_swipe_gesture_mark_only);
        mHintView.setSecondaryDrawable(R.drawable.single_swipe_gesture_hand_only);
        mHintView.startSecondaryAnimation(mDisplayMetrics);
        showHint(R.string.hint_hero_cards_shown);
    }

	public void showMuckHint() {
		mHintView.setText(R.string.HINT_MUCK_TITLE, R.string.HINT_MUCK_MESSAGE);
		mHintView.setButtons(false);
		mHintView.setPrimaryDrawable(R.drawable.hero_back);
		mHintView.setSecondaryDrawable(R.drawable.tap_single_animation);
		mHintView.startSecondaryAnimation();
		showHint(R.string.hint_auto_muck);
	}

    public void showCheckHint() {
        mHintView.setText(R.string.HINT_CHECK_TITLE, R.string.HINT_CHECK_MESSAGE);
        mHintView.setButtons(false);
        mHintView.setPrimaryDrawable(R.drawable.tap_animation);
        mHintView.setSecondaryDrawable(-1);
        mHintView.startPrimaryAnimation();
        showHint(R.string.hint_check_shown);
    }

    /**
     * Same hint id as showCheckHint, so answering either form marks both as shown. This form
     * enables the buttons and forwards them to the listener.
     */
    public void showCheckHintOnAction(Listener listener) {
        mHintView.setText(R.string.HINT_CHECK_MADE_TITLE, R.string.HINT_CHECK_MADE_MESSAGE);
        mHintView.setButtons(true);
        mHintView.setPrimaryDrawable(R.drawable.tap_animation);
        mHintView.setSecondaryDrawable(-1);
        mHintView.startPrimaryAnimation();
        showHint(R.string.hint_check_shown, listener);
    }

    public void showFoldHint() {
        mHintView.setText(R.string.HINT_FOLD_TITLE, R.string.HINT_FOLD_MESSAGE);
        mHintView.setButtons(false);
        mHintView.setPrimaryDrawable(R.drawable.swipe_gesture_mark_only);
        mHintView.setSecondaryDrawable(R.drawable.swipe_gesture_hand_only);
        mHintView.startSecondaryAnimation(mDisplayMetrics);
        showHint(R.string.hint_fold_shown);
    }

    /**
     * Shares its hint id with showFoldHint, so answering either marks both as shown.
     */
    public void showFoldHintOnAction(Listener listener) {
        mHintView.setText(R.string.HINT_FOLD_MADE_TITLE, R.string.HINT_FOLD_MADE_MESSAGE);
        mHintView.setButtons(true);
        mHintView.setPrimaryDrawable(R.drawable.swipe_gesture_mark_only);
        mHintView.setSecondaryDrawable(R.drawable.swipe_gesture_hand_only);
        mHintView.startSecondaryAnimation(mDisplayMetrics);
        showHint(R.string.hint_fold_shown, listener);
    }
}
