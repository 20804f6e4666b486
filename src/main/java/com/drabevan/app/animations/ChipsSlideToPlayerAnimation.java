/*
 * Moves a seat's chips to the seat's center while fading them to alpha 0. When the move completes,
 * the chips model is reset: hidden, unboxed, amount zero and set to show its amount the next time
 * it appears.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.ChipsModel;
import com.drabevan.app.models.SeatModel;

public class ChipsSlideToPlayerAnimation {

    public static Animator create(Context context, final SeatModel seatModel) {
        final ChipsModel chipsModel = seatModel.chips;


        // Only a target is given, so the slide starts from the chips' current center.
        ObjectAnimator centerAnimator = ObjectAnimator.ofObject(chipsModel, "center", PointEvaluator.instance, seatModel.position.center);


        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat( chipsModel, "alpha", 0.0f);


        Animator chipsSlideToPlayerAnim = Utils.createAnimation(context.getResources().getInteger(R.integer.CHIPS_SLIDE_TO_PLAYER_ANIMATION_DURATION),
                new Animator[]{ centerAnimator, alphaAnimator});

        // The amount is zeroed only after the slide, so it keeps its value while the chips are
        // moving and fading.
        chipsSlideToPlayerAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                chipsModel.isBoxed = false;
                chipsModel.showAmount = true;
                chipsModel.amount = 0;
                chipsModel.setIsVisible(false);
            }
        });

        return chipsSlideToPlayerAnim;
    }
}
