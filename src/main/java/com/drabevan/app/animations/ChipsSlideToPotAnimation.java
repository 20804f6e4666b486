/*
 * Builds a slide of a chips stack from its current center to the pot position, timed by the
 * chips-slide-to-pot integer resource. Only the center changes, so visibility and amount stay with
 * the caller.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.ChipsModel;

public class ChipsSlideToPotAnimation {

    public static Animator create(Context context, ChipsModel chipsModel, PointF potPosition) {

        Animator chipsSlideToPotAnim = ObjectAnimator.ofObject(chipsModel, "center", PointEvaluator.instance, potPosition);

        return Utils.createAnimation(context.getResources().getInteger(R.integer.CHIPS_SLIDE_TO_POT_ANIMATION_DURATION), chipsSlideToPotAnim);
    }
}
