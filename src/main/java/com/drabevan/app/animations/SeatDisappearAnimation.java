/*
 * Shrinks and fades a seat out: alpha, scaleX and scaleY go from 1 to 0 together over the
 * configured duration. The player model is detached only when the animation ends.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.SeatModel;

public class SeatDisappearAnimation {

    public static Animator create(Context context, final SeatModel seatModel) {
        Animator animation = Utils.createAnimation(
                context.getResources().getInteger(
                        R.integer.SEAT_DISAPPEAR_ANIMATION_DURATION),
                new Animator[] {
                        ObjectAnimator.ofFloat(seatModel, "alpha",
                                new float[] {
                                        1.0f, 0.0f
                                }),
                        ObjectAnimator.ofFloat(seatModel, "scaleX",
                                new float[] {
                                        1.0f, 0.0f
                                }),
                        ObjectAnimator.ofFloat(seatModel, "scaleY",
                                new float[] {
                                        1.0f, 0.0f
                                })
                });

        animation.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the player on end keeps it on the seat until the seat has fully faded.
                seatModel.setPlayerModel(null);
            }

        });

        return animation;
    }

}
