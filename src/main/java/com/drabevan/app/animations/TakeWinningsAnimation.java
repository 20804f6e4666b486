package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.Utils;
import com.drabevan.app.controllers.SoundController;
import com.drabevan.app.models.ChipsModel;
import com.drabevan.app.models.SeatModel;

public class TakeWinningsAnimation {

    /**
     * Slides won chips from the pot to the winner's winning-chips spot, where they become the
     * seat's boxed chips holding amount (the chips in front of the winner after this pot) and the
     * amount fades in. They stay until the next hand moves them to the player.
     */
    public static Animator create(Context context, final SeatModel seatModel, ChipsModel potModel, final long amount, boolean isSound) {
        final ChipsModel wonChipsModel = seatModel.wonChips;
        final ChipsModel chipsModel = seatModel.chips;
        final PointF position = seatModel.position.winningChipsPosition;

        // Set before the slide, so the moving chips carry the won amount.
        wonChipsModel.amount = amount;
        Animator slideAnimation = ChipsSlideFromPotAnimation.create(context, wonChipsModel, potModel, position);
        slideAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The seat's chips take over in place, so the slide can run again for another pot.
                chipsModel.amount = amount;
                chipsModel.alpha = 1.0f;
                chipsModel.isBoxed = true;
                // A copy, so moving the chips later never moves the seat's winning spot.
                chipsModel.center = new PointF(position.x, position.y);
                chipsModel.setIsVisible(true);
                // Hidden only once the seat's chips show at the same spot, so nothing flickers.
                wonChipsModel.setIsVisible(false);
            }
        });

        // The sound starts with the slide.
        if (isSound || Utils.PLAY_ALL_SOUNDS) {
            slideAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    SoundController.instance.playWinning();
                }
            });
        }

        // The amount fades in only after the handover at the end of the slide.
        return Utils.createSequentialAnimation(slideAnimation, ChipsAmountAnimation.create(context, chipsModel, true));
    }
}
