/*
 * Moves a hero card to a showdown point while resizing it to Constants.HERO_CARD_RECT and turning
 * it to the nearest upright angle. At start, the lock flag is set from lockCards and onUpdated is
 * called. At end, the angle is stored as 0, the card is marked showing and onUpdated is called
 * again.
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

public class HeroCardMoveToShowdownAnimation {

    public static Animator create(final CardModel cardModel, PointF to) {
        // The short form always locks the card for the move.
        return create(cardModel, to, true);
    }

    public static Animator create(final CardModel cardModel, PointF to, final boolean lockCards) {
        // The target is the nearest of 0, 180 or 360 to the normalized angle. For example, 45
        // turns to 0, 200 turns to 180 and 300 turns to 360.
        float angle0 = Utils.normalizeAngle(cardModel.angle);
        float angleTarget;
        if (angle0 < 90.0f) {
            angleTarget = 0.0f;
        }
        else if (angle0 < 270.0f) {
            angleTarget = 180.0f;
        }
        else {
            angleTarget = 360.0f;
        }

        ObjectAnimator cardRectAnimator = ObjectAnimator.ofObject(cardModel, "cardRect", RectFEvaluator.instance, Constants.HERO_CARD_RECT);
        ObjectAnimator cardMoveAnimator = ObjectAnimator.ofObject(cardModel, "center", PointEvaluator.instance, to);
        // The start is given explicitly as the normalized angle0, not read from the card.
        ObjectAnimator cardAngleAnimator = ObjectAnimator.ofFloat(cardModel, "angle", angle0, angleTarget);

        Animator heroCardMoveToShowdownAnim = Utils.createAnimation(new Animator[]{cardRectAnimator, cardMoveAnimator, cardAngleAnimator});

        heroCardMoveToShowdownAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                cardModel.isLocked = lockCards;
                cardModel.onUpdated();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The stored angle becomes 0 whichever target was reached, so a turn ending at 180
                // or 360 is kept as 0.
                cardModel.angle = 0.0f;
                cardModel.isShowing = true;
                cardModel.onUpdated();
            }
        });

        return heroCardMoveToShowdownAnim;

    }

}
