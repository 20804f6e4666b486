package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.PointEvaluator;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.TurnLightModel;

public class TurnLightMoveAnimation {

    /**
     * Moves the visible turn light from where it stands to the seat whose turn it is, at the pace
     * of the dealer button.
     */
    public static Animator create(Context context, final TurnLightModel turnLight, final SeatModel seatModel) {
        // Only the end point is given, so the move starts from the light's current center. The
        // light gets a new point each frame, never the seat's own.
        ObjectAnimator centerAnimator = ObjectAnimator.ofObject(turnLight, "center", PointEvaluator.instance,
                seatModel.position.playerLineCenter);

        return Utils.createAnimation(
                context.getResources().getInteger(R.integer.DEALER_BUTTON_MOVE_ANIMATION_DURATION), centerAnimator);
    }
}
