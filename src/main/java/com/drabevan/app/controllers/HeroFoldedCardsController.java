package com.drabevan.app.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.animations.HeroCardAppearFoldedAnimation;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.TableModel;

import java.util.ArrayList;

/**
 * Plays the folded-card appear animation for the hero cards on the main thread; cancel may be
 * called from any thread.
 */
public class HeroFoldedCardsController {
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    private final TableModel mTableModel;
    private final long mAnimationDuration;

    private Animator mAnimator;

    public HeroFoldedCardsController(Context context, TableModel tableModel) {
        mAnimationDuration = context.getResources().getInteger(R.integer.APPEAR_FOLDED_CARD_ANIMATION_DURATION);
        mTableModel = tableModel;
    }

    synchronized public void show() {
        cancel();
        // cancel() runs first, so a player who is still playing gets no animation and any old one
        // is stopped.
        if (mTableModel.heroSeatModel.player.isPlaying) {
            return;
        }

        ArrayList<Animator> cardAnimations = new ArrayList<Animator>();

        for (int idx = 0; idx < mTableModel.heroCards.length; idx += 1) {
            CardModel cardModel = mTableModel.heroCards[idx];
            PointF cardPosition = mTableModel.heroCardsPositions[idx];
            cardAnimations.add(HeroCardAppearFoldedAnimation.create(cardModel, cardPosition));
        }
        mAnimator = Utils.createAnimation(mAnimationDuration, cardAnimations);
        mAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                synchronized (HeroFoldedCardsController.this) {
                    mAnimator = null;
                }
            }
        });

        // Starting on the main looper means start runs after any cancel already queued there.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAnimator.start();
            }
        });
    }

    /**
     * Posts the cancel to the main thread and blocks until it runs. It must not be called on the
     * main thread with an animation pending, or the wait never ends, as the posted runnable cannot
     * run.
     */
    public void cancel() {
        synchronized (this) {
            if (mAnimator != null) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (HeroFoldedCardsController.this) {
                            if (mAnimator != null) {
                                mAnimator.cancel();
                                mAnimator = null;
                            }

                            // Wakes the waiting caller after mAnimator is cleared.
                            HeroFoldedCardsController.this.notify();
                        }
                    }
                });
                try {
                    // wait releases this monitor, so the posted runnable can take it; an interrupt
                    // simply ends the wait early.
                    wait();
                } catch (InterruptedException e) {
                    // we are okay with being interrupted
                }
            }
        }
    }
}
