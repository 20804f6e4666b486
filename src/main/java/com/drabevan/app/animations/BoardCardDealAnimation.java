/*
 * Builds the animation that moves a board card from the deal position to its place while it fades
 * from half to full opacity, combined with the board slide duration.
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
import com.drabevan.app.models.CardModel;

public class BoardCardDealAnimation {

	public static Animator create (final Context context, final CardModel cardModel, PointF position, PointF dealPosition) {
		ObjectAnimator moveAnimation = ObjectAnimator.ofObject(cardModel, "center", PointEvaluator.instance, dealPosition, position);
		ObjectAnimator showAnimation = ObjectAnimator.ofFloat(cardModel, "alpha", new float[]{0.5f, 1.0f});

		moveAnimation.addListener(new AnimatorListenerAdapter() {
			// Visibility is switched on from the move's start callback rather than at creation, so
			// the card appears as it begins moving.
			@Override public void onAnimationStart(Animator animation) {
				cardModel.setIsVisible(true);
			}
		});
		return Utils.createAnimation(
				context.getResources().getInteger(R.integer.BOARD_CARD_SLIDE_ANIMATION_DURATION),
				new Animator[]{ moveAnimation, showAnimation });
	}
}
