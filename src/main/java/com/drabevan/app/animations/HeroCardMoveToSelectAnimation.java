/*
 * Moves a hero card to a select position while fading its heroAlpha to 0. The card is locked as
 * soon as the move begins but flagged as mucking only when it ends. Between the two it is locked
 * but not yet mucking.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.PointF;

import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.CardModel;

public class HeroCardMoveToSelectAnimation {

    public static Animator create(final CardModel cardModel, PointF selectPosition) {
        // No start values are given, so the move begins from the card's current center and
        // heroAlpha.
        Animator centerAnim = ObjectAnimator.ofObject(cardModel, "center", PointEvaluator.instance, selectPosition);
        Animator heroAlphaAnim = ObjectAnimator.ofFloat(cardModel, "heroAlpha", 0.0f);

        Animator moveHeroCardForSelectAnim = Utils.createAnimation(new Animator[]{centerAnim, heroAlphaAnim});

        moveHeroCardForSelectAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cardModel.isLocked = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                cardModel.isMucking = true;
            }
        });

        return moveHeroCardForSelectAnim;
    }
}
