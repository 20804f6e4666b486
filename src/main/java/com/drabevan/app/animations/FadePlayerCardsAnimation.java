/*
 * Fades a player's cards one-to-one against a mask whose equal length the assert enforces. Unlike
 * the board version, every card is animated with no face check, and the per-card fades are passed
 * together to Utils.createAnimation.
 */
package com.drabevan.app.animations;

import android.animation.Animator;

import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;

import java.util.ArrayList;

import junit.framework.Assert;

public class FadePlayerCardsAnimation {

    public static Animator create(CardModel[] cards, boolean[] cardsMask) {
        Assert.assertEquals(cards.length, cardsMask.length);

        ArrayList<Animator> fadeCardsAnim = new ArrayList<Animator>();

        for (int i = 0; i < cards.length; ++i) {
            CardModel card = cards[i];
            Animator fadeCardAnim = FadeCardAnimation.create(card, cardsMask[i]);
            fadeCardsAnim.add(fadeCardAnim);
        }

        return Utils.createAnimation(fadeCardsAnim);
    }
}
