/*
 * Moves every seat to a new position around the table and carries the dealer button and turn light
 * along with the seats they mark. Target positions come from Utils.getRelativeSeatId with an
 * offset derived from seatId, and paths between positions come from Utils.generateSeatPath. All
 * paths are computed from positions as they stand when this method runs. The seat, button and
 * turn-light moves run together over the configured duration. Chip amounts shown at seats fade out
 * before the moves and fade back in after them.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.DealerButtonModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.SeatPositionModel;
import com.drabevan.app.models.TurnLightModel;
import com.drabevan.app.types.HandStage;

import java.util.ArrayList;

import junit.framework.Assert;

public class RearrangeSeatsAnimation {

    public static Animator create(Context context, int seatId, HandStage stage,
            final SeatPositionModel[] seatPositions,
            final SeatModel[] seats, final TurnLightModel turnLight,
            final DealerButtonModel button) {
        // Seats and positions are paired by index, so the two arrays must be the same length.
        Assert.assertEquals(seatPositions.length, seats.length);

        int n = seats.length;
        // Adding n before the modulo keeps the result non-negative when seatId exceeds 6. For
        // example, with n = 9, seatId 2 gives 4 and seatId 6 gives 0.
        int offset = (6 - seatId + n) % n;

        ArrayList<Animator> animatorArrayList = new ArrayList<Animator>();

        if (button.seatModel != null) {
            // The button follows the path of the seat it marks, using each position's
            // dealerButtonPosition as a keyframe.
            ArrayList<SeatPositionModel> seatPath = Utils.generateSeatPath(
                    seatPositions, button.seatModel.position.id,
                    Utils.getRelativeSeatId((int) button.seatModel.id, offset,
                            n));

            ArrayList<PointF> path = new ArrayList<PointF>(seatPath.size());
            for (SeatPositionModel seatPositionModel : seatPath) {
                path.add(seatPositionModel.dealerButtonPosition);
            }

            ObjectAnimator buttonAnimation = ObjectAnimator.ofObject(button,
                    "center", PointEvaluator.instance, path.toArray());

            animatorArrayList.add(buttonAnimation);
        }

        if (turnLight.seatModel != null) {
            // The turn light follows the path of its seat, using each position's playerLineCenter
            // as a keyframe.
            ArrayList<SeatPositionModel> seatPath = Utils.generateSeatPath(
                    seatPositions, turnLight.seatModel.position.id,
                    Utils.getRelativeSeatId((int) turnLight.seatModel.id,
                            offset, n));

            ArrayList<PointF> path = new ArrayList<PointF>(seatPath.size());
            for (SeatPositionModel seatPositionModel : seatPath) {
                path.add(seatPositionModel.playerLineCenter);
            }

            ObjectAnimator turnLightAnimation = ObjectAnimator.ofObject(
                    turnLight, "center", PointEvaluator.instance, path.toArray());

            animatorArrayList.add(turnLightAnimation);
        }
        
        ArrayList<Animator> disappearAmountsAnimators = new ArrayList<Animator>();
        ArrayList<Animator> appearAmountsAnimators = new ArrayList<Animator>();
        
        for (int i = 0; i < n; ++i) {
            final SeatModel seatModel = seats[i];

            // This is the position seat i should end at.
            final SeatPositionModel relativeSeatPositionModel = seatPositions[Utils.getRelativeSeatId(
                    i, offset, n)];

            // The path starts from the seat's position before the move, because the position is
            // reassigned only in the start listener below.
            ArrayList<SeatPositionModel> seatPath = Utils.generateSeatPath(
                    seatPositions, seatModel.position.id,
                    relativeSeatPositionModel.id);

            Animator moveSeatAnimation = MoveSeatAnimation.create(stage,
                    seatModel, seatPath);
            
            moveSeatAnimation.addListener(new AnimatorListenerAdapter() {
                
                @Override
                public void onAnimationStart(Animator animation) {
                    // From the start of the move, the seat and its target position refer to each
                    // other, so code reading seat.position sees the target.
                    seatModel.position = relativeSeatPositionModel;
                    relativeSeatPositionModel.seat = seatModel;
                    
                    // isMoving is true only for the span of this seat's move.
                    relativeSeatPositionModel.isMoving = true;
                    relativeSeatPositionModel.onUpdated();
                }
                
                @Override
                public void onAnimationEnd(Animator animation) {
                    relativeSeatPositionModel.isMoving = false;
                    relativeSeatPositionModel.onUpdated();
                }
                
            });

            animatorArrayList.add(moveSeatAnimation);
            
            // Only chips with a positive, visible and shown amount are hidden and shown again.
            if (seatModel.chips.amount > 0 && seatModel.chips.isVisible && seatModel.chips.showAmount) {
                disappearAmountsAnimators.add(ChipsAmountAnimation.create(context, seatModel.chips, false));
                appearAmountsAnimators.add(ChipsAmountAnimation.create(context, seatModel.chips, true));
            }
        }

        // One configured duration applies to every seat, button and turn-light move.
        Animator animation = Utils.createAnimation(
                context.getResources().getInteger(
                        R.integer.SEAT_MOVE_ANIMATION_DURATION),
                animatorArrayList);

        // The resulting order is fade out, then move, then fade in; a stage is skipped when its
        // list is empty.
        if (!disappearAmountsAnimators.isEmpty()) {
            animation = Utils.createSequentialAnimation(new Animator[] {
                    Utils.createAnimation(disappearAmountsAnimators),
                    animation
            });
        }
        
        if (!appearAmountsAnimators.isEmpty()) {
            animation = Utils.createSequentialAnimation(new Animator[] {
                    animation,
                    Utils.createAnimation(appearAmountsAnimators)
            });
        }

        return animation;
    }

}
