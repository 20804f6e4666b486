/*
 * Animates one hero card between its resting position and its peek position, which is the showdown
 * point when the card model's isShowing flag is set and the visible point otherwise. hide and show
 * both go through animate, which cancels any running animation and then runs the card's center y,
 * heroAlpha and alpha together over an adjusted 200 ms. A locked card is left untouched. The
 * running animator is kept in mAnimator, and a shared listener clears it when a run ends without
 * being cancelled.
 */
package com.drabevan.app.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.util.Property;
import android.view.animation.OvershootInterpolator;

import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.util.Constants;

public class HeroCardPeekController {
    protected final CardModel mCardModel;
    protected final PointF mRestingPosition;
    protected final PointF mVisiblePosition;
    protected final PointF mShowPosition;
    protected final AnimatorListenerAdapter mFinishAnimationListener;
    protected Animator mAnimator = null;

    public HeroCardPeekController(final CardModel cardModel, final PointF restingPosition, final PointF visiblePosition, final PointF showPosition) {
        mCardModel = cardModel;
        mRestingPosition = restingPosition;
        mVisiblePosition = visiblePosition;
        mShowPosition = showPosition;

        // The cancelled flag lets onAnimationEnd tell a normal finish from a cancel, so a
        // cancelled run leaves mAnimator alone and only an uncancelled end clears it.
        mFinishAnimationListener = new AnimatorListenerAdapter() {
            boolean mWasCancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                mWasCancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mWasCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mWasCancelled) {
                    mAnimator = null;
                }
            }
        };
    }

    synchronized public void cancel() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    synchronized public void hide(float velocity) {
        animate(velocity, mRestingPosition, 0f);
    }

    synchronized public void show(float velocity) {
        animate(velocity, mCardModel.isShowing ? mShowPosition : mVisiblePosition , 1f);
    }

    protected void animate(float velocity, PointF position, float heroAlpha) {
        if (!mCardModel.isLocked) {
            cancel();
            // center.y is animated through a custom property so that each frame writes the PointF
            // and then calls onUpdated on the card model.
            final ObjectAnimator positionAnimation = ObjectAnimator.ofFloat(mCardModel.center, new Property<PointF, Float>(Float.class, "Y") {
                @Override
                public Float get(PointF object) {
                    return object.y;
                }

                @Override
                public void set(PointF object, Float value) {
                    object.y = value;
                    mCardModel.onUpdated();
                }
            }, position.y);
            // Overshoot tension 4 makes the card pass its target and spring back.
            positionAnimation.setInterpolator(new OvershootInterpolator(4));
            Animator heroAlphaAnimation = ObjectAnimator.ofFloat(mCardModel, "heroAlpha", heroAlpha);
            // A folded card animates between the two folded alpha constants, taking the larger
            // when shown (heroAlpha 1) and the smaller when hidden. An unfolded card always goes
            // to full alpha.
            Animator alphaAnimation = ObjectAnimator.ofFloat(mCardModel, "alpha",(mCardModel.isFolded ? (heroAlpha > 0f ? Constants.CARD_FOLDED_MAX_ALPHA : Constants.CARD_FOLDED_MIN_ALPHA) : 1f));
            mAnimator = Utils.createAnimation(Utils.adjustAnimationDuration(200), positionAnimation, heroAlphaAnimation, alphaAnimation);
            mAnimator.addListener(mFinishAnimationListener);
            mAnimator.start();
        }
    }
}
