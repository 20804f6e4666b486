package com.drabevan.app.controllers;

import android.view.View;
import android.widget.ListView;

/**
 * Opens and closes the overlay over a session's hands that holds the session summary and every
 * player's result. The overlay fades in and out and the expand arrow turns over; the hands list
 * and the summary header under it stay as they are.
 */
public class HeaderOverlayController {
    private static final int ANIMATION_DURATION = 200;

    protected final View mOverlayWrapper;
    protected final View mArrow;
    protected boolean mIsOpen = false;

    public HeaderOverlayController(View mainContainer, View summaryOverlayWrapper, View historySummaryContainer,
                                   View summaryListContainer, View arrow, ListView list) {
        mOverlayWrapper = summaryOverlayWrapper;
        mArrow = arrow;
    }

    public void toggle() {
        mIsOpen = !mIsOpen;
        // A new rotation replaces a running one from wherever the arrow is.
        mArrow.animate().rotation(mIsOpen ? 180.0f : 0.0f).setDuration(ANIMATION_DURATION);
        if (mIsOpen) {
            // Starts from transparent, so opening during a fade out jumps to clear and fades in
            // again.
            mOverlayWrapper.setAlpha(0.0f);
            mOverlayWrapper.setVisibility(View.VISIBLE);
            mOverlayWrapper.animate().alpha(1.0f).setDuration(ANIMATION_DURATION);
        } else {
            // The end action is dropped if the overlay is opened again before it runs.
            mOverlayWrapper.animate().alpha(0.0f).setDuration(ANIMATION_DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mOverlayWrapper.setVisibility(View.GONE);
                }
            });
        }
    }
}
