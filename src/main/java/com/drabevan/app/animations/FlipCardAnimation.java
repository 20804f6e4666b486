/*
 * Flips a card by shrinking its horizontal scale from 1 to 0, swapping in the new face and marking
 * it front-facing, then growing the scale back to 1. Utils.createSequentialAnimation runs the two
 * halves under the card-flip duration resource. The flip sound plays at start when requested or
 * when Utils.PLAY_ALL_SOUNDS is set.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.SoundController;
import com.drabevan.app.models.CardModel;

public class FlipCardAnimation {

    public static Animator create(Context context, final CardModel cardModel, final byte cardFace, boolean withSound) {
        ObjectAnimator flipBackAnim = ObjectAnimator.ofFloat(cardModel, "scaleX", 1.0f, 0.0f);
        // No start value is given, so this half begins from the scaleX the first half left, which
        // is 0.
        ObjectAnimator flipToFrontAnim = ObjectAnimator.ofFloat(cardModel, "scaleX", 1.0f);

        // The face changes at the midpoint, when the card is edge-on at scale 0, so the swap is
        // not seen.
        flipBackAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cardModel.isFrontFacing = true;
                cardModel.setFace(cardFace);
            }
        });

        Animator flipCardAnim = Utils.createSequentialAnimation(context.getResources().getInteger(R.integer.CARD_FLIP_ANIMATION_DURATION),
                new Animator[]{flipBackAnim, flipToFrontAnim});

        if (withSound || Utils.PLAY_ALL_SOUNDS) {
            flipCardAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    SoundController.instance.playFlipCard();
                }
            });
        }

        return flipCardAnim;
    }
}
