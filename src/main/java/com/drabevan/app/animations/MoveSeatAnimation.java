/*
 * Animates a seat, its chips and each of its cards through a list of seat positions, using every
 * position in the list as a keyframe. For each position it precomputes the seat center and a chip
 * spot chosen by hand stage. It also works out each card's point and angle, which depend on
 * whether the card is face up, peeked or hidden. All keyframe tracks run together in one animator,
 * and when that animator ends each card's angle is normalized.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.graphics.PointF;

import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.SeatPositionModel;
import com.drabevan.app.types.HandStage;

import java.util.ArrayList;

public class MoveSeatAnimation {

    public static Animator create(HandStage stage, final SeatModel seatModel, ArrayList<SeatPositionModel> seatPath) {
        PointF[] path = new PointF[seatPath.size()];
        PointF[] chipsPath = new PointF[seatPath.size()];

        // Card paths
        PointF[][] cardsPath = new PointF[seatModel.cards.length][seatPath.size()];
        float[][] cardsAnglePath = new float[seatModel.cards.length][seatPath.size()];

        for (int i = 0; i < seatPath.size(); ++i) {
            SeatPositionModel seatPositionModel = seatPath.get(i);
            path[i] = seatPositionModel.center;
            // Before Showdown the chips follow the betting spot; from Showdown on they follow the
            // winning-chips spot.
            chipsPath[i] = stage.ordinal() < HandStage.Showdown.ordinal() ?
                    seatPositionModel.chipsPosition :
                    seatPositionModel.winningChipsPosition;

            for (int j = 0; j < seatModel.cards.length; ++j) {
                CardModel cardModel = seatModel.cards[j];

                if (cardModel.isShowing) {
                    PointF cardPosition = new PointF();
                    // The showdown point is copied into a new PointF rather than referenced, and a
                    // face-up card is kept level at angle 0 at every keyframe.
                    cardPosition.set(seatPositionModel.cardShowdownPositions[j]);
                    cardsPath[j][i] = cardPosition;
                    cardsAnglePath[j][i] = 0;
                } else {

                    // A hidden card faces the seat angle turned by 180 degrees, plus the card's
                    // own tilt.
                    float angle = Utils.normalizeAngle(seatPositionModel.angle + cardModel.tiltAngle + 180.0f);
                    PointF cardPosition = seatPositionModel.cardPositions[j];

                    if (cardModel.isPeeked) {
                        cardPosition = seatPositionModel.cardPeekedPositions[j];
                        angle = Utils.normalizeAngle(seatPositionModel.peekAngle + 180.0f + cardModel.peekTilt);
                    }

                    // Keyframe 0 has no predecessor, so its angle is kept exactly as computed.
                    if (i > 0) {
                        // We need to track rotation for proper rotation animation:
                        // min -> max rotation should be animated through 0, not backwards
                        angle = Utils.fixAngleTransition(angle, cardsAnglePath[j][i - 1]);
                    }
                    cardsPath[j][i] = cardPosition;
                    cardsAnglePath[j][i] = angle;
                }
            }
        }

        ArrayList<Animator> animatorArrayList = new ArrayList<Animator>();

        for (int i = 0; i < seatModel.cards.length; ++i) {
            // The cast makes the point array the varargs keyframe list rather than a single value.
            animatorArrayList.add(ObjectAnimator.ofObject(seatModel.cards[i], "center", PointEvaluator.instance, (Object[]) cardsPath[i]));
            animatorArrayList.add(ObjectAnimator.ofFloat(seatModel.cards[i], "angle", cardsAnglePath[i]));
        }

        animatorArrayList.add(ObjectAnimator.ofObject(seatModel, "center", PointEvaluator.instance, (Object[]) path));
        animatorArrayList.add(ObjectAnimator.ofObject(seatModel.chips, "center", PointEvaluator.instance, (Object[]) chipsPath));

        Animator seatMoveAnimation = Utils.createAnimation(animatorArrayList);

        // After the last keyframe, each card's stored angle is replaced by its normalized form, so
        // later code sees it in the form normalizeAngle returns and not the adjusted value used to
        // make the transition.
        seatMoveAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Fix angles
                for (CardModel cardModel : seatModel.cards) {
                    cardModel.setAngle(Utils.normalizeAngle(cardModel.angle));
                }
            }
        });

        return seatMoveAnimation;
    }

}
