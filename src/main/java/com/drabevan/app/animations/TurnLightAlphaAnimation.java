package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.TurnLightModel;

public class TurnLightAlphaAnimation {

    /**
     * Fades the turn light in where it stands, or out; it is visible from the start of a fade in
     * to the end of a fade out.
     */
    public static Animator create(Context context, final TurnLightModel turnLight, final boolean show) {
        // Only the end value is given, so the fade starts from the light's current alpha, read
        // when it starts.
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(turnLight, "alpha", show ? 1.0f : 0.0f);

        Animator turnLightAlphaAnim = Utils.createAnimation(
                context.getResources().getInteger(R.integer.BET_AMOUNT_FADE_ANIMATION_DURATION), alphaAnimator);

        turnLightAlphaAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                if (show) {
                    // Visible before the first frame, so the whole fade in is seen.
                    turnLight.setIsVisible(true);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!show) {
                    // Hidden only at the end, so the whole fade out is seen.
                    turnLight.setIsVisible(false);
                }
            }
        });

        return turnLightAlphaAnim;
    }
}
