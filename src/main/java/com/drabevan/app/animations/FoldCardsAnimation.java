/*
 * Folds a set of cards: each card slides to the fold position while its alpha and heroAlpha fade
 * to 0. The per-card animations are combined under the fold duration resource. When each card's
 * animation ends, a hero card with showFolded set stays visible but is marked folded, and any
 * other card is hidden. The fold sound plays only for the hero, or when Utils.PLAY_ALL_SOUNDS is
 * set.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.controllers.SoundController;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.CardModel;

import java.util.ArrayList;

public class FoldCardsAnimation {

    /**
     * Short form passing showFolded as true, so a hero's folded cards stay visible in folded
     * state.
     */
    public static Animator create(Context context, CardModel[] cards, PointF foldPosition, boolean isHero) {
        return create(context, cards, foldPosition, isHero, true);
    }

    public static Animator create(Context context, CardModel[] cards, PointF foldPosition, boolean isHero, boolean showFolded) {

        ArrayList<Animator> foldCardsAnimations = new ArrayList<Animator>();

        // Each card gets its own listener capturing that card, so the end state is applied card by
        // card.
        for (final CardModel cardModel : cards) {
            ObjectAnimator centerAnimator = ObjectAnimator.ofObject(cardModel, "center", PointEvaluator.instance, foldPosition);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(cardModel, "alpha", 0.0f);
            ObjectAnimator heroAlphaAnim = ObjectAnimator.ofFloat(cardModel, "heroAlpha", 0.0f);

            Animator foldCardAnim = Utils.createAnimation(new Animator[]{centerAnimator, alphaAnimator, heroAlphaAnim});

            foldCardAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Example: isHero false hides the cards whatever showFolded is, and isHero
                    // true with showFolded false hides them too; only both true keeps them shown
                    // as folded.
                    if (isHero && showFolded) {
                        cardModel.isFolded = true;
                    }
                    else {
                        cardModel.setIsVisible(false);
                    }
                }
            });

            foldCardsAnimations.add(foldCardAnim);
        }

        Animator foldCardsAnim = Utils.createAnimation(context.getResources().getInteger(R.integer.FOLD_CARDS_ANIMATION_DURATION), foldCardsAnimations);

        if (isHero || Utils.PLAY_ALL_SOUNDS) {
            foldCardsAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    SoundController.instance.playFold();
                }
            });
        }

        return foldCardsAnim;
    }
}
