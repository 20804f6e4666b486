/*
 * Animates one card's fade value: true targets 0 and false targets Constants.CARD_FADE. No
 * duration is set here, and the start value is the card's current fade.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;

import com.drabevan.app.models.CardModel;
import com.drabevan.app.util.Constants;

public class FadeCardAnimation {

    public static Animator create(CardModel cardModel, boolean isVisible) {

        float fadeTargetValue = isVisible ? 0.0f : Constants.CARD_FADE;

        return ObjectAnimator.ofFloat(cardModel, "fade", fadeTargetValue);

    }

}
