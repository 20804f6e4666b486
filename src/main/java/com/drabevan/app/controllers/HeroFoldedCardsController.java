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
                    // A newer animation may already have replaced this one.
                    if (mAnimator == animation) {
                        mAnimator = null;
                    }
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
     * Posts the cancel of the current animation to the main thread and, off the main thread,
     * blocks until it runs. On the main thread it returns at once; the posted cancel still runs
     * before anything show() posts after it.
     */
    public void cancel() {
        synchronized (this) {
            if (mAnimator != null) {
                final Animator animator = mAnimator;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (HeroFoldedCardsController.this) {
                            // Only this animation is cancelled; one that show() made since (on
                            // the main thread, or after an interrupted wait) is left running.
                            animator.cancel();
                            if (mAnimator == animator) {
                                mAnimator = null;
                            }

                            // Wakes the waiting caller after mAnimator is cleared.
                            HeroFoldedCardsController.this.notify();
                        }
                    }
                });
                if (!Utils.isMainThread()) {
                    try {
                        // wait releases this monitor, so the posted runnable can take it; an
                        // interrupt ends the wait early and is kept for the caller.
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
    }
}
