/*
 * Builds the animation that returns each of a seat's cards from the peeked spot to its resting
 * position and angle, combined under the hide duration. Each card gets its own move-and-turn
 * animation, and each one ends by clearing the card's peeked flag and normalizing its angle.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.SeatPositionModel;

import java.util.ArrayList;

public class CardsHideAnimation {

	public static Animator create (final Context context, final SeatModel seatModel) {
		ArrayList<Animator> returnAnimatorArrayList = new ArrayList<Animator>();
		
		SeatPositionModel seatPositionModel = seatModel.position;

		// Cards are counted by the seat's card positions, so seatModel.cards needs at least that
		// many entries.
		for (int i = 0; i < seatPositionModel.cardPositions.length; ++i) {
			final CardModel cardModel = seatModel.cards[i];
			// With one value given, each property animates from its current value to that target.
			Animator returnPositionAnimation = ObjectAnimator.ofObject(cardModel, "center", PointEvaluator.instance, seatPositionModel.cardPositions[i]);

			float angle = Utils.normalizeAngle(seatPositionModel.angle + 180 + cardModel.tiltAngle);
			// The resting angle is adjusted against the card's current angle by
			// Utils.fixAngleTransition before animating.
			angle = Utils.fixAngleTransition(angle, cardModel.angle);

			Animator returnTiltAnimation = ObjectAnimator.ofFloat(cardModel, "angle", angle);

			Animator animation = Utils.createAnimation(new Animator[]{ returnPositionAnimation, returnTiltAnimation });
			animation.addListener(new AnimatorListenerAdapter() {
				@Override public void onAnimationEnd(Animator animation) {
					cardModel.isPeeked = false;
					cardModel.setAngle(Utils.normalizeAngle(cardModel.angle));
				}
			});
			returnAnimatorArrayList.add(animation);
		}

		return Utils.createAnimation(
				context.getResources().getInteger(R.integer.CARDS_HIDE_ANIMATION_DURATION),
				returnAnimatorArrayList);
	}
}
