/*
 * Hands a visible hero card over to a regular card. The hero card moves to a position while
 * resizing to Constants.PLAYER_CARD_RECT. When the move ends, its center, showing flag, alpha and
 * fade are copied onto the regular card, which becomes visible while the hero card is hidden.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.PointF;

import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.graphics.RectFEvaluator;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.util.Constants;

import junit.framework.Assert;

public class HeroCardToRegularCardAnimation {

    public static Animator create(final CardModel heroCard, final CardModel regularCard, PointF position) {
        Assert.assertTrue(heroCard.isVisible);

        ObjectAnimator appearAnimator = ObjectAnimator.ofObject(heroCard, "center", PointEvaluator.instance, position);
        ObjectAnimator rectAnimator = ObjectAnimator.ofObject(heroCard, "cardRect", RectFEvaluator.instance, Constants.PLAYER_CARD_RECT);

        // The handoff hangs on the move animator rather than the rect animator passed with it, so
        // it runs when the move ends.
        appearAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The regular card takes the final player rect directly, not the hero card's
                // current rect.
                regularCard.cardRect.set(Constants.PLAYER_CARD_RECT);
                regularCard.center.set(heroCard.center);
                regularCard.isShowing = heroCard.isShowing;
                regularCard.alpha = heroCard.alpha;
                regularCard.fade = heroCard.fade;
                // The angle is zeroed rather than copied from the hero card.
                regularCard.angle = 0.0f;
                // Only a selected hero card passes its face on; otherwise the regular card keeps
                // its own face.
                if (heroCard.isSelected) {
                    regularCard.face = heroCard.face;
                }
                regularCard.setIsVisible(true);
                heroCard.setIsVisible(false);
            }
        });

        return Utils.createAnimation(new Animator[]{appearAnimator, rectAnimator});
    }
}
