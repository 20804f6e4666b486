/*
 * Brings a hero card into view already folded and fades its alpha up to
 * Constants.CARD_FOLDED_MIN_ALPHA. The start listener first resets the position, rect, both alphas
 * and fade, then marks the card folded and visible. The fade therefore begins from alpha 0 at the
 * given position, whatever state the card was in.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.PointF;

import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.util.Constants;

public class HeroCardAppearFoldedAnimation {

    public static Animator create(final CardModel heroCard, final PointF position) {
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(heroCard, "alpha", Constants.CARD_FOLDED_MIN_ALPHA);

        alphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Place the card in its folded state before fading it in
                heroCard.center.set(position);
                heroCard.cardRect.set(Constants.HERO_CARD_RECT);
                heroCard.alpha = 0;
                heroCard.heroAlpha = 0;
                heroCard.fade = Constants.CARD_FOLDED_FADE;
                heroCard.isFolded = true;
                heroCard.setIsVisible(true);
            }
        });

        return Utils.createAnimation(new Animator[]{alphaAnimator});
    }
}
