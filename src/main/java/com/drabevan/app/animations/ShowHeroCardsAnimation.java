package com.drabevan.app.animations;

import android.animation.Animator;
import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;

import java.util.ArrayList;

public class ShowHeroCardsAnimation {

    /**
     * Moves the hero's cards up to their visible spots, where a selected card shows its face and
     * the others their back. A show turns every card up; a muck shows only the cards the hero
     * selected.
     */
    public static Animator create(Context context, CardModel[] heroCards, PointF[] positions, boolean isShow) {
        ArrayList<Animator> animators = new ArrayList<>();
        // positions must hold at least as many points as there are cards.
        for (int i = 0; i < heroCards.length; ++i) {
            if (isShow) {
                // In a muck, the hero's own selection is left as it stands.
                heroCards[i].isSelected = true;
            }
            animators.add(HeroCardMoveToShowdownAnimation.create(heroCards[i], positions[i]));
        }
        return Utils.createAnimation(
                context.getResources().getInteger(R.integer.CARDS_SHOW_ANIMATION_DURATION),
                animators);
    }
}
