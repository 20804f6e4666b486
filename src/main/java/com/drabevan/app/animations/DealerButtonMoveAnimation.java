/*
 * Moves the dealer button to a seat's dealer-button position while fading it to full opacity. At
 * start the button is reassigned to the new seat and made visible before any motion frame. Drawing
 * code therefore sees the new owner for the whole move.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.DealerButtonModel;
import com.drabevan.app.models.SeatModel;

public class DealerButtonMoveAnimation {

    public static Animator create(Context context, final DealerButtonModel button, final SeatModel dealerModel) {

        // No start point is given, so the move begins at the button's current center, such as the
        // previous dealer's spot.
        ObjectAnimator centerAnimator = ObjectAnimator.ofObject(button, "center", PointEvaluator.instance, dealerModel.position.dealerButtonPosition);

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(button, "alpha", 1.0f);

        Animator dealerButtonAnimation = Utils.createAnimation(context.getResources().getInteger(R.integer.DEALER_BUTTON_MOVE_ANIMATION_DURATION),
                                                                new Animator[]{centerAnimator, alphaAnimator});

        dealerButtonAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                button.seatModel = dealerModel; //new dealer , before move to position
                button.setIsVisible(true);
            }
        });


        return dealerButtonAnimation;
    }
}
