/*
 * Builds the peek animation that moves each of a seat's cards to its peeked position and turns it
 * to the seat's peek angle plus a random tilt. Cards start one after another by a fixed delay per
 * index, and are combined under the peek duration. A card counts as peeked from the moment its own
 * animation starts.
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
import com.drabevan.app.util.Constants;

import java.util.ArrayList;
import java.util.Random;

public class CardsPeekAnimation {

	public static Animator create (final Context context, final SeatModel seatModel) {
		ArrayList<Animator> animatorArrayList = new ArrayList<Animator>();
		
		SeatPositionModel seatPositionModel = seatModel.position;
		Random random = new Random();
		for (int i = 0; i < seatPositionModel.cardPositions.length; ++i) {
			final CardModel cardModel = seatModel.cards[i];
			// The tilt is uniform in [−MAX, MAX): e.g. with a maximum of 10 and nextFloat 0.75,
			// 0.75 × 20 − 10 = 5 degrees. A new tilt is drawn on each call.
			cardModel.peekTilt = (random.nextFloat()*2*Constants.MAX_CARD_TILT_ANGLE_PEEK - Constants.MAX_CARD_TILT_ANGLE_PEEK);
			float angle = Utils.normalizeAngle(seatModel.position.peekAngle + 180 + cardModel.peekTilt);
			angle = Utils.fixAngleTransition(angle, cardModel.angle);
			Animator movePositionAnimation = ObjectAnimator.ofObject(cardModel, "center", PointEvaluator.instance, seatPositionModel.cardPeekedPositions[i]);
			Animator tiltAnimation = ObjectAnimator.ofFloat(cardModel, "angle", angle);
			Animator animation = Utils.createAnimation(new Animator[]{ movePositionAnimation, tiltAnimation });
			// Card i waits i times the adjusted delay, so the first card starts at once and the
			// next follows one delay later.
			animation.setStartDelay(i * Utils.adjustAnimationDuration(context.getResources().getInteger(R.integer.CARD_PEEK_MOVE_ANIMATION_DELAY)));
			animation.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationStart(Animator animation) {
					cardModel.isPeeked = true;
				}
				@Override public void onAnimationEnd(Animator animation) {
					cardModel.setAngle(Utils.normalizeAngle(cardModel.angle));
				}
			});
			animatorArrayList.add(animation);
		}

		return Utils.createAnimation(
				context.getResources().getInteger(R.integer.CARDS_PEEK_ANIMATION_DURATION),
				animatorArrayList);
	}
}
