package com.drabevan.app.animations;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;

import java.util.ArrayList;

public class ShowPlayerCardsAnimation {

    /**
     * Moves a player's cards to their showdown spots, then turns over each card with a face; a
     * face of -1 is a card the player did not show, which stays face down. Only the first flip
     * plays the sound.
     */
    public static Animator create(Context context, CardModel[] cardModels, PointF[] positions, byte[] faces, boolean isSound) {
        ArrayList<Animator> animators = new ArrayList<>();
        for (int i = 0; i < cardModels.length; ++i) {
            // Each card gets its own move, so its flip starts right after it.
            Animator moveAnimation = Utils.createAnimation(
                    context.getResources().getInteger(R.integer.CARDS_SHOW_ANIMATION_DURATION),
                    PlayerCardMoveToShowdownAnimation.create(cardModels[i], positions[i]));
            // faces may be shorter than the cards; cards past its end stay face down.
            if (i < faces.length && faces[i] >= 0) {
                animators.add(Utils.createSequentialAnimation(moveAnimation,
                        FlipCardAnimation.create(context, cardModels[i], faces[i], isSound && i == 0)));
            } else {
                animators.add(moveAnimation);
            }
        }
        return Utils.createAnimation(animators);
    }
}
