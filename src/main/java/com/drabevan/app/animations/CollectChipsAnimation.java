/*
 * Collects a chips stack into the pot by running two steps in sequence: the amount animation built
 * with false, then the slide to the pot. Once the whole sequence ends, the amount is cleared to
 * zero, so it is still held while both steps play.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.Utils;
import com.drabevan.app.models.ChipsModel;

public class CollectChipsAnimation {

    public static Animator create(Context context, final ChipsModel chipsModel, PointF potPosition) {

        Animator collectChipsAnim = Utils.createSequentialAnimation(
            ChipsAmountAnimation.create(context, chipsModel, false),
            ChipsSlideToPotAnimation.create(context, chipsModel, potPosition));

        collectChipsAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                chipsModel.amount = 0;
            }
        });

        return collectChipsAnim;
    }
}
