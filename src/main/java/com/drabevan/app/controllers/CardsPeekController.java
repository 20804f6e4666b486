package com.drabevan.app.controllers;

import android.animation.Animator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.drabevan.app.animations.CardsHideAnimation;
import com.drabevan.app.animations.CardsPeekAnimation;
import com.drabevan.app.models.SeatModel;

/**
 * Lifts another player's cards while that player peeks at them, and lays them back down. The
 * animations run on the main looper, since the calls come from the queue threads, and at most one
 * runs at a time.
 */
public class CardsPeekController {
    protected final Context mContext;
    protected final SeatModel mSeatModel;
    /**
     * Every use of mAnimator runs on the main thread, so it needs no lock.
     */
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected Animator mAnimator = null;

    public CardsPeekController(Context context, SeatModel seatModel) {
        mContext = context;
        mSeatModel = seatModel;
    }

    /**
     * Stops a running peek or hide where it is, before the cards are folded or shown.
     */
    public void cancel() {
        // Posted, so it runs after any peek or hide posted before it.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAnimator != null) {
                    mAnimator.cancel();
                    // Cleared, so a later cancel does nothing.
                    mAnimator = null;
                }
            }
        });
    }

    public void peek() {
        animate(true);
    }

    public void hide() {
        animate(false);
    }

    protected void animate(final boolean peek) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAnimator != null) {
                    // A running peek or hide stops before the other starts, so at most one moves
                    // the cards.
                    mAnimator.cancel();
                }
                mAnimator = peek ? CardsPeekAnimation.create(mContext, mSeatModel)
                        : CardsHideAnimation.create(mContext, mSeatModel);
                mAnimator.start();
            }
        });
    }
}
