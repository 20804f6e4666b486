/*
 * Pulses a seat twice. It grows to 1.5 scale, snaps back to 1.0 when finished, and after a
 * configured pause the same pulse plays again. The two pulses are joined in sequence.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.SeatModel;

public class PlayerPokedAnimation {

    public static Animator create(Context context, final SeatModel seatModel) {
        // Only the target is given, so scaling starts from the seat's current scale.
        PropertyValuesHolder scaleXAnimation = PropertyValuesHolder.ofFloat(
                "scaleX", 1.5f);
        PropertyValuesHolder scaleYAnimation = PropertyValuesHolder.ofFloat(
                "scaleY", 1.5f);

        Animator animator = ObjectAnimator.ofPropertyValuesHolder(seatModel,
                scaleXAnimation, scaleYAnimation);
        
        // Resetting in the end listener makes each pulse snap back instead of shrinking smoothly.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                seatModel.scaleX = 1.0f;
                seatModel.scaleY = 1.0f;
                
                seatModel.onUpdated();
            }
        });
        
        animator.setDuration(Utils.adjustAnimationDuration(context.getResources().getInteger(
                R.integer.PLAYER_POKED_ANIMATION_DURATION)));
        
        // Animator.clone copies the listeners, so the repeat also resets the scale when it ends;
        // its start delay creates the pause between pulses.
        Animator repeatAnimator = animator.clone();
        repeatAnimator.setStartDelay(Utils.adjustAnimationDuration(context.getResources().getInteger(
                R.integer.PLAYER_POKED_ANIMATION_INTERVAL)));

        return Utils.createSequentialAnimation(new Animator[] { animator,
                repeatAnimator });
    }

}
