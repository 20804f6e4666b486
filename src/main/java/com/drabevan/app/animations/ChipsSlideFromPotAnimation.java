/*
 * Slides a won chips stack from the pot's center to a given point, and makes the stack visible
 * only when the slide begins. The asserts require the model to arrive fully opaque, with its
 * amount hidden and not yet visible. That way it first appears at the pot rather than at its old
 * position.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.ChipsModel;

import junit.framework.Assert;

public class ChipsSlideFromPotAnimation {

    public static Animator create(Context context, final ChipsModel wonChipsModel, ChipsModel potModel, PointF chipsPosition) {
        // Check ChipsModel state
        Assert.assertEquals(wonChipsModel.alpha, 1.0f);
        Assert.assertEquals(wonChipsModel.showAmount, false);
        Assert.assertEquals(wonChipsModel.isVisible, false);

        // The start value is given as the pot center, so the chips jump there before moving,
        // whatever their current center.
        ObjectAnimator centerAnimator = ObjectAnimator.ofObject(wonChipsModel, "center", PointEvaluator.instance, potModel.center , chipsPosition);

        Animator playerWonAnim = Utils.createAnimation(context.getResources().getInteger(R.integer.CHIPS_SLIDE_FROM_POT_ANIMATION_DURATION), centerAnimator);

        // The listener sits on centerAnimator rather than the returned wrapper, so visibility
        // turns on when the slide itself starts.
        centerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                wonChipsModel.setIsVisible(true);
            }
        });
        return playerWonAnim;
    }
}
