/*
 * Flips a hero card by squeezing its scaleX to 0 and growing it back to 1, and switches its face
 * while it is edge-on. toggle builds and starts the animation, cancelling any flip already in
 * progress. When the whole animation starts, mFinishFlipAnimationListener inverts isSelected and
 * plays the flip sound. When the scale-out half ends uncancelled, mFlipAnimationListener calls
 * flipHeroCard, which sets heroAlpha from the new selection.
 */
package com.drabevan.app.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.animation.OvershootInterpolator;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;

public class HeroCardSelectionController {
    protected final CardModel mCardModel;
    protected final int mFlipDuration;

    protected final AnimatorListenerAdapter mFinishFlipAnimationListener;
    protected final AnimatorListenerAdapter mFlipAnimationListener;
    protected Animator mAnimator = null;
    protected boolean mPrevState = false;

    public HeroCardSelectionController(final Context context, final CardModel cardModel) {
        mFlipDuration = context.getResources().getInteger(R.integer.CARD_FLIP_ANIMATION_DURATION);

        mCardModel = cardModel;

        // Attached to the whole flip. Its start inverts isSelected, so flipHeroCard at the
        // midpoint sees the new selection, and its end clears mAnimator only if the run finished
        // uncancelled.
        mFinishFlipAnimationListener = new AnimatorListenerAdapter() {
            boolean mWasCancelled = false;

            @Override
            public void onAnimationStart(Animator animation) {
                SoundController.instance.playFlipCard();
                mCardModel.setIsSelected (!mCardModel.isSelected);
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

        // Attached only to the scale-out half. When that half finishes uncancelled the card is at
        // scaleX 0, so switching the face there is not visible.
        mFlipAnimationListener = new AnimatorListenerAdapter() {
            public boolean mWasCancelled = false;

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
                    flipHeroCard();
                }
            }
        };
    }

    /**
     * Shows the hero face when the card is selected and hides it otherwise.
     */
    protected void flipHeroCard() {
        mCardModel.setHeroAlpha(mCardModel.isSelected ? 1 : 0);
    }

    public void toggle() {
        Animator scaleOutAnimation;
        Animator scaleInAnimation;

        OvershootInterpolator interpolator = new OvershootInterpolator();

        float duration;

        // When a flip is already running it is cancelled first. A cancelled scale-out half does
        // not reach flipHeroCard, because its listener skips cancelled runs.
        if (mAnimator != null) {
            mAnimator.cancel();
            if (mPrevState == mCardModel.isSelected) {
                // Only the remaining growth is animated. With scaleX at 0.4 and an adjusted
                // duration of 300 ms, the card grows back to 1 over 300 × 0.6 = 180 ms, with no
                // scale-out half and no flip listener.
                duration = Utils.adjustAnimationDuration(mFlipDuration) * (1 - mCardModel.scaleX);
                scaleInAnimation = ObjectAnimator.ofFloat(mCardModel, "scaleX", 1f);
                scaleInAnimation.setInterpolator(interpolator);
                scaleInAnimation.setDuration((long)duration);
                mAnimator = scaleInAnimation;
            }
            else {
                // Scale-out time is proportional to the width left. A card at scaleX 0.4 with an
                // adjusted duration of 300 ms shrinks in 120 ms and then regrows over the full 300
                // ms.
                float scaleOutDuration = Utils.adjustAnimationDuration(mFlipDuration) * mCardModel.scaleX;
                float scaleInDuration = Utils.adjustAnimationDuration(mFlipDuration);

                scaleOutAnimation = ObjectAnimator.ofFloat(mCardModel, "scaleX", 0);
                scaleInAnimation = ObjectAnimator.ofFloat(mCardModel, "scaleX", 1f);
                scaleOutAnimation.addListener(mFlipAnimationListener);

                scaleOutAnimation.setDuration((long)scaleOutDuration);
                scaleInAnimation.setDuration((long)scaleInDuration);

                scaleInAnimation.setInterpolator(interpolator);
                mAnimator = Utils.createSequentialAnimation(scaleOutAnimation, scaleInAnimation);
            }

            // mPrevState is inverted for each interrupting toggle, so the next interruption
            // compares against the opposite value.
            mPrevState = !mPrevState;
        }
        else {
            // With no flip running, the current selection is recorded and a full out-and-in flip
            // is built, each half taking the adjusted flip duration.
            mPrevState = mCardModel.isSelected;
            duration = Utils.adjustAnimationDuration(mFlipDuration);

            scaleOutAnimation = ObjectAnimator.ofFloat(mCardModel, "scaleX", 0);
            scaleInAnimation = ObjectAnimator.ofFloat(mCardModel, "scaleX", 1f);
            scaleOutAnimation.addListener(mFlipAnimationListener);

            scaleOutAnimation.setDuration((long)duration);
            scaleInAnimation.setDuration((long)duration);

            scaleInAnimation.setInterpolator(interpolator);
            mAnimator = Utils.createSequentialAnimation(scaleOutAnimation, scaleInAnimation);
        }

        // The finish listener goes on the combined animator, not on one half, so the selection is
        // inverted once per toggle, as soon as the animation starts.
        mAnimator.addListener(mFinishFlipAnimationListener);
        mAnimator.start();
    }
}
