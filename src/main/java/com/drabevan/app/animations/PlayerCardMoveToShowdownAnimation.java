/*
 * Turns a card face up and moves it to a showdown point. In parallel it resizes the card to the
 * player card rectangle, moves its center, and rotates it to the nearest level angle. The card is
 * marked as showing when the animation starts, and its angle is set to 0 when it ends.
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

public class PlayerCardMoveToShowdownAnimation {

	public static Animator create(final CardModel cardModel, PointF to) {
        float angle = Utils.normalizeAngle(cardModel.angle);

        float dstAngle;

        // Picks the nearest of 0, 180 and 360. For example, 300 goes to 360, a forward turn of 60
        // degrees instead of 300 degrees back, and 100 goes to 180.
        if (angle < 90) {
            dstAngle = 0.0f;
        } else if (angle < 270) {
            dstAngle = 180.0f;
        } else {
            dstAngle = 360.0f;
        }

        // Only end values are given for the rectangle and center, so both animate from their
        // current values.
        ObjectAnimator cardRectAnimation = ObjectAnimator.ofObject(
                cardModel, "cardRect",
                RectFEvaluator.instance, Constants.PLAYER_CARD_RECT);

        ObjectAnimator cardMoveAnimation = ObjectAnimator.ofObject(
                cardModel, "center",
                PointEvaluator.instance, to);

        ObjectAnimator cardAngleAnimation = ObjectAnimator.ofFloat(
                cardModel, "angle",
                angle, dstAngle);

        Animator set = Utils.createAnimation(new Animator[]{cardRectAnimation, cardMoveAnimation, cardAngleAnimation});
        
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                cardModel.isShowing = true;
                cardModel.onUpdated();
            }
            
            @Override
            public void onAnimationEnd(Animator animator) {
                // Whatever end value the rotation used, the stored angle finishes at 0.
                cardModel.setAngle(0.0f);
            }
            
        });
        
        return set;
	}

}
