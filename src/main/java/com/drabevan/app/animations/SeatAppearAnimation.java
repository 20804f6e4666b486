/*
 * Grows a seat in from nothing: alpha, scaleX and scaleY go from 0 to 1 together over the
 * configured duration. The player model is attached when the animation starts.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.PlayerModel;
import com.drabevan.app.models.SeatModel;

public class SeatAppearAnimation {

    public static Animator create(Context context, final SeatModel seatModel,
            final PlayerModel playerModel) {
        Animator animation = Utils.createAnimation(
                context.getResources().getInteger(
                        R.integer.SEAT_APPEAR_ANIMATION_DURATION),
                new Animator[] {
                        ObjectAnimator
                                .ofFloat(seatModel, "alpha", new float[] {
                                        0.0f, 1.0f
                                }),
                        ObjectAnimator.ofFloat(seatModel, "scaleX",
                                new float[] {
                                        0.0f, 1.0f
                                }),
                        ObjectAnimator.ofFloat(seatModel, "scaleY",
                                new float[] {
                                        0.0f, 1.0f
                                })
                });

        animation.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                // Attaching the player at start rather than at end shows the player while the seat
                // grows.
                seatModel.setPlayerModel(playerModel);
            }

        });

        return animation;
    }

}
