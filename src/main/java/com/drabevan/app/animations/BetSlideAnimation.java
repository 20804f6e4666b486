/*
 * Builds a bet animation: the seat's chips slide out from the player, then the bet amount fades
 * in, played in sequence. Both parts act on the same chips model of the seat.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;

import com.drabevan.app.Utils;
import com.drabevan.app.controllers.SoundController;
import com.drabevan.app.models.SeatModel;

public class BetSlideAnimation {

	public static Animator create(final Context context, final SeatModel seatModel, long amount, boolean playSound) {
		
		Animator chipsSlideAnimation = ChipsSlideFromPlayerAnimation.create(context, seatModel, amount);
		Animator chipsAmountAnimation = ChipsAmountAnimation.create(context, seatModel.chips, true);
		Animator betSlideAnimation = Utils.createSequentialAnimation(new Animator[] {chipsSlideAnimation, chipsAmountAnimation});

		// The sound plays when the slide ends, before the amount fade, and PLAY_ALL_SOUNDS forces
		// it even when playSound is false.
		if (playSound || Utils.PLAY_ALL_SOUNDS) {
			chipsSlideAnimation.addListener(new AnimatorListenerAdapter() {

				@Override
				public void onAnimationEnd(Animator animation) {
					SoundController.instance.playBet();
				}
			});
		}
		return betSlideAnimation;
	}
}
