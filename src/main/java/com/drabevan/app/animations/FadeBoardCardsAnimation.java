/*
 * Fades board cards toward shown or dimmed according to a per-slot mask, skipping slots whose face
 * is not a valid card. The mask is indexed by board slot, so it needs at least as many entries as
 * board.cards. A board with no valid cards passes an empty list to Utils.createAnimation.
 */
package com.drabevan.app.animations;

import android.animation.Animator;

import com.drabevan.app.Utils;
import com.drabevan.app.models.BoardModel;
import com.drabevan.app.models.CardModel;

import java.util.ArrayList;

public class FadeBoardCardsAnimation {

    public static Animator create(BoardModel board, boolean[] boardCardsMask) {
        ArrayList<Animator> fadeCardsAnim = new ArrayList<Animator>();

        for (int i = 0; i < board.cards.length; ++i) {
            CardModel card = board.cards[i];
            if (Utils.isValidCard(card.face)) {
                Animator fadeCardAnim = FadeCardAnimation.create(card, boardCardsMask[i]);
                fadeCardsAnim.add(fadeCardAnim);
            }
        }

        return Utils.createAnimation(fadeCardsAnim);
    }
}
