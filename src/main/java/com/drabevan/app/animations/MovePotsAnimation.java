/*
 * Lays out a row of pots centred on potsListCenter, with one pot for each entry of the amounts
 * array, and returns one animator for the whole change. Pots that are already visible slide from
 * where they are to their new slots and show their amounts at once. The first hidden pot and every
 * pot after it fly out from collectPosition and become visible with their amounts hidden. Their
 * amounts fade in only after all moves finish. Amount and visibility changes are made in start
 * listeners, so they take effect when the move begins rather than when the animator is built.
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
import com.drabevan.app.models.ChipsModel;
import com.drabevan.app.models.PotsModel;
import com.drabevan.app.util.Constants;

import java.util.ArrayList;

public class MovePotsAnimation {

    public static Animator create(Context context, PotsModel potsModel, long[] pots, PointF collectPosition) {
        ArrayList<Animator> animatorArrayList = new ArrayList<Animator>();

        float pWidth = Constants.POT_WIDTH;
        float pMargin = Constants.POT_MARGIN;

        // The row width is every pot plus one margin between each pair of neighbours. For three
        // pots this is 3w + 2m, and currX starts at center.x - (2w + 2m)/2 = center.x - w - m, so
        // the slots sit at center - (w + m), center, and center + (w + m).
        float totalWidth = pots.length * pWidth + (pots.length - 1) * pMargin;
        float currX = potsModel.potsListCenter.x - (totalWidth - pWidth) / 2.0f;

        int i = 0;
        int newPotsIndex;
        ChipsModel pot;
        long potAmount;
        ObjectAnimator moveAnimator;

        // List existing pots that need to relocate
        for (i = 0; i < pots.length; ++i) {
            // allPots is read by the same index as pots, so it must hold at least pots.length
            // entries.
            pot = potsModel.allPots[i];
            potAmount = pots[i];

            // From the first hidden pot on, the remaining pots are handled as new pots by the
            // second loop, which carries on from this i and this currX.
            if (!pot.isVisible) {
                break;
            }

            // Only the end point is given, so each visible pot moves from its current center.
            moveAnimator = ObjectAnimator.ofObject(pot, "center", PointEvaluator.instance, new PointF(currX, potsModel.potsListCenter.y));
            {
                final ChipsModel model = pot;
                final long amount = potAmount;

                moveAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        model.amount = amount;
                        model.showAmount = true;
                        model.amountAlpha = 1.0f;
                        model.onUpdated();
                    }
                });
            }

            animatorArrayList.add(moveAnimator);

            currX += pWidth + pMargin;
        }

        // Add new pots
        newPotsIndex = i;
        for (; i < pots.length; ++i) {
            pot = potsModel.allPots[i];
            potAmount = pots[i];

            // New pots get an explicit start value, so they always begin at collectPosition
            // whatever their current center is.
            moveAnimator = ObjectAnimator.ofObject(
                    pot, "center", PointEvaluator.instance, collectPosition, new PointF(currX, potsModel.potsListCenter.y));
            {
                final ChipsModel model = pot;
                final long amount = potAmount;

                moveAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        model.amount = amount;
                        model.showAmount = false;
                        model.amountAlpha = 0.0f;
                        model.setIsVisible(true);
                    }
                });
            }

            animatorArrayList.add(moveAnimator);

            currX += pWidth + pMargin;
        }
        
        ArrayList<Animator> alphaAnimatorArrayList = new ArrayList<Animator>();
        // Only pots placed by the second loop get an amount fade-in, because existing pots show
        // their amounts as soon as they start moving.
        for (int j = newPotsIndex; j < pots.length; ++j) {
        	alphaAnimatorArrayList.add(ChipsAmountAnimation.create(context, potsModel.allPots[j], true));
        }

        // With a single pot, the move is given 1 instead of the configured duration.
        Animator animation = Utils.createAnimation(
                pots.length > 1 ?
                        context.getResources().getInteger(R.integer.POTS_MOVE_ANIMATION_DURATION) :
                        1, animatorArrayList);
        
        // When new pots exist, their amount fade-ins are sequenced after the move rather than run
        // alongside it.
        if (!alphaAnimatorArrayList.isEmpty()) {
	    	animation = Utils.createSequentialAnimation(new Animator[] {
	    			animation,
	    			Utils.createAnimation(alphaAnimatorArrayList)
    		});
        }

        return animation;
    }

}
