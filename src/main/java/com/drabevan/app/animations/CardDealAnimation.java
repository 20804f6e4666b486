/*
 * Builds the deal animation for one card: it moves from a start point to its dealt spot while
 * fading in, turning and growing from the small card rectangle to the given one, all in a single
 * ObjectAnimator over the deal duration. The short overload deals with the hero rectangle, a
 * 180-degree angle and no tilt.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.graphics.RectFEvaluator;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.util.Constants;

public class CardDealAnimation {

	public static Animator create (final Context context, final CardModel cardModel, PointF startPosition, PointF dealPosition) {
		return create(context, cardModel, startPosition, dealPosition, Constants.HERO_CARD_RECT, 180, 0, 0);
	}

	public static Animator create (final Context context, final CardModel cardModel, PointF startPosition, PointF dealPosition, RectF cardRect, float angle, final float angleFinish, float angleStart) {
		
		PropertyValuesHolder alphaPropertyHolder = PropertyValuesHolder.ofFloat("alpha", 0.0f, 1.0f);
		PropertyValuesHolder moveAnimation = PropertyValuesHolder.ofObject("center", PointEvaluator.instance, startPosition, dealPosition);
		// The angle runs from angle+180−angleStart to angle+180+angleFinish; e.g. angle 90,
		// angleStart 10, angleFinish 5 gives 260 to 275.
		PropertyValuesHolder tiltAnimation = PropertyValuesHolder.ofFloat("angle", angle + 180 - angleStart, angle + 180 + angleFinish);
		PropertyValuesHolder rectAnimation = PropertyValuesHolder.ofObject("cardRect", RectFEvaluator.instance, Constants.SMALL_CARD_RECT, cardRect);

		Animator animator = Utils.createAnimation(
				context.getResources().getInteger(R.integer.CARD_DEAL_ANIMATION_DURATION),
				ObjectAnimator.ofPropertyValuesHolder(cardModel, moveAnimation, tiltAnimation, alphaPropertyHolder, rectAnimation));

		animator.addListener(new AnimatorListenerAdapter() {
			@Override public void onAnimationStart(Animator animation) {
				cardModel.setIsVisible(true);
			}
			// Stores the final tilt so CardsHideAnimation can return the card to its seat angle
			// plus this tilt; the angle is normalized first.
			@Override public void onAnimationEnd(Animator animation) {
				cardModel.setAngle(Utils.normalizeAngle(cardModel.angle));
				cardModel.tiltAngle = angleFinish;
			}
		});
		
		return animator;
	}
}
