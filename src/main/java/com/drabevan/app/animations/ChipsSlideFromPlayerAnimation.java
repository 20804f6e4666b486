/*
 * Builds the animation that slides a seat's chips from the seat center to its chips position while
 * fading them in, over the chips slide duration.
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

public class ChipsSlideFromPlayerAnimation {

	public static Animator create(final Context context, final SeatModel seatModel, final long amount) {
		final ChipsModel chipsModel = seatModel.chips;

		ObjectAnimator moveAnimation = ObjectAnimator.ofObject(chipsModel, "center", PointEvaluator.instance,
				seatModel.position.center, seatModel.position.chipsPosition);
		ObjectAnimator showAnimation = ObjectAnimator.ofFloat(chipsModel, "alpha", new float[]{0.0f, 1.0f});

		Animator animator = Utils.createAnimation(
				context.getResources().getInteger(R.integer.CHIPS_SLIDE_FROM_PLAYER_ANIMATION_DURATION),
				new Animator[]{ moveAnimation, showAnimation });
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				chipsModel.showAmount = false;
				chipsModel.amount = amount;
				chipsModel.setIsVisible((amount > 0));
			}
		});
		return animator;
	}
}
