/*
 * Deals a player's cards one at a time from a common point, staggering each card's start so that
 * deals to several players interleave. Each card uses CardDealAnimation with its own start delay,
 * duration and optional random tilt. A start listener on each card unfolds it, clears its fade and
 * can play a deal sound. All the card animators are combined into one.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.SoundController;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.util.Constants;

import java.util.ArrayList;
import java.util.Random;

public class PlayerCardsDealAnimation {

    public static Animator create(Context context, PointF dealFromPosition,
            CardModel[] cards, PointF[] cardPositions, RectF cardRect,
            float cardAngle, boolean tilt, final boolean playSound) {
    
        // Defaults to no extra rotation, the first turn and one player, so card k starts after k
        // full durations.
        return create(context, dealFromPosition, cards, cardPositions, cardRect, cardAngle, tilt, playSound, 0, 0, 1);
    }
    
    public static Animator create(Context context, PointF dealFromPosition,
            CardModel[] cards, PointF[] cardPositions, RectF cardRect,
            float cardAngle, boolean tilt, final boolean playSound, float rotateByAngle, int dealTurn, int players) {
        ArrayList<Animator> animatorArrayList = new ArrayList<Animator>();

        final Random random = new Random();
        int delay = context.getResources().getInteger(R.integer.CARD_DEAL_ANIMATION_DELAY);
        int duration = context.getResources().getInteger(R.integer.CARD_DEAL_ANIMATION_DURATION);

        for (int cardIndex = 0; cardIndex < cards.length; ++cardIndex) {
            final CardModel cardModel = cards[cardIndex];
            PointF dealPosition = cardPositions[cardIndex];

            // For example, with delay 50, duration 200, dealTurn 2 and players 4, card 0 starts at
            // 100. Card 1 starts at 100 + 150 + 200 = 450, which leaves room for the other three
            // players' cards between this player's two.
            long startDelay = delay * dealTurn + delay * cardIndex * (players - 1) + duration * cardIndex;
            float tiltAngle = 0;
            if (tilt) {
                // The first card tilts one way and later cards the other, each by a random amount
                // up to MAX_CARD_TILT_ANGLE.
                tiltAngle = random.nextFloat() * Constants.MAX_CARD_TILT_ANGLE * (cardIndex == 0 ? -1 : 1);
            }

            Animator cardDealAnimation = CardDealAnimation.create(context, cardModel, dealFromPosition, dealPosition,
                    cardRect, cardAngle, tiltAngle, rotateByAngle);
            // Both the start delay and the duration pass through adjustAnimationDuration before
            // they are applied.
            cardDealAnimation.setStartDelay(Utils.adjustAnimationDuration(startDelay));
            cardDealAnimation.setDuration(Utils.adjustAnimationDuration(duration));

            cardDealAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    cardModel.isFolded = false;
                    cardModel.fade = 0.0f;

                    // When Utils.PLAY_ALL_SOUNDS is set, the sound plays for every card even if
                    // playSound is false.
                    if (playSound || Utils.PLAY_ALL_SOUNDS) {
                        SoundController.instance.playDealCard();
                    }
                }
            });

            animatorArrayList.add(cardDealAnimation);
        }

        return Utils.createAnimation(animatorArrayList);
    }

}
