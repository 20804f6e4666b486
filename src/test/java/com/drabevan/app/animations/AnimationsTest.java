/*
 * Two combined animator sets come from the Utils builders; each is run twice on Robolectric's main
 * looper while its end callbacks are counted. A nine-seat path from Utils is then compared by seat
 * id. The run helper is the one shared step: it starts a set and then advances the looper clock.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Looper;

import com.drabevan.app.Utils;
import com.drabevan.app.models.SeatPositionModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The table's animations: the combined sets that run them, and the path a seat moves along when
 * the seats turn round the table.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimationsTest {

    /** Runs the set to its end and tells how many ends it has reported so far. */
    private static int run(Animator set, int[] ends) {
        set.start();
        // The main looper only moves when idleFor advances its clock, so the animation ends here
        // or not at all. One second covers the sequential set too, whose two 200 ms children add
        // up to 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ends[0];
    }

    @Test
    public void aSetStartedAgainEndsOnce() {
        // The builders with one and with sequential children both go through the same two runs.
        for (Animator set : new Animator[] {
                Utils.createAnimation(ValueAnimator.ofFloat(0, 1), ValueAnimator.ofFloat(0, 1)),
                Utils.createSequentialAnimation(ValueAnimator.ofFloat(0, 1), ValueAnimator.ofFloat(0, 1)) }) {
            set.setDuration(200);
            final int[] ends = { 0 };
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    ends[0]++;
                }
            });
            // The count is cumulative, one end after the first run and two after the second. A
            // restarted set that reported its end twice, or not at all, gives a different total.
            assertEquals(1, run(set, ends));
            assertEquals(2, run(set, ends));
        }
    }

    @Test
    public void seatsMoveTheShorterWayRound() {
        SeatPositionModel[] seats = new SeatPositionModel[9];
        for (int i = 0; i < seats.length; ++i) {
            seats[i] = new SeatPositionModel(i);
        }
        List<Integer> path = new ArrayList<>();
        // From seat 1 to seat 6 of nine, going up takes five steps and going down takes four, so
        // the expected path wraps past 0 to 8 and holds both ends.
        for (SeatPositionModel seat : Utils.generateSeatPath(seats, 1, 6)) {
            path.add(seat.id);
        }
        assertEquals(Arrays.asList(1, 0, 8, 7, 6), path);
    }
}
