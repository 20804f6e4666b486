/*
 * Builds a fade of a chips model's amount label, in when appear is true and out otherwise, over
 * the bet amount fade duration.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.ChipsModel;

public class ChipsAmountAnimation {

	public static Animator create (final Context context, final ChipsModel chipsModel, final boolean appear) {
		ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(chipsModel, "amountAlpha", new float[]{(appear ? 0 : 1), (appear ? 1 : 0)});
		alphaAnimation.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				chipsModel.setShowAmount(true);
			}
			@Override
			public void onAnimationEnd(Animator animation) {
				if (!appear) {
					chipsModel.setShowAmount(false);
				}
			}
		});
		return Utils.createAnimation(
				context.getResources().getInteger(R.integer.BET_AMOUNT_FADE_ANIMATION_DURATION),
				alphaAnimation);
	}
}
