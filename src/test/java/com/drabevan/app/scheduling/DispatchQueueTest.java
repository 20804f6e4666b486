package com.drabevan.app.scheduling;

import android.animation.ValueAnimator;

import com.drabevan.app.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class DispatchQueueTest {

    /** An animator run twice; then an action after a new animation waits for that animation. */
    @Test
    public void anAnimatorRunTwiceLeavesTheNextAnimationInOrder() throws Exception {
        DispatchQueue queue = new DispatchQueue("test-queue");
        ValueAnimator again = ValueAnimator.ofFloat(0, 1);
        final AtomicBoolean ranTwice = new AtomicBoolean(), ranAfter = new AtomicBoolean();
        // The same animator instance is posted twice; the queue must still run the action after
        // it.
        queue.postAction(again, false);
        queue.postAction(again, false);
        queue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                ranTwice.set(true);
            }
        });
        // Waits up to 10 seconds.
        TestSupport.waitFor(ranTwice::get, 10000);

        // The main looper, which runs the animation, is left alone now: the action after it
        // must not run meanwhile.
        queue.postAction(ValueAnimator.ofFloat(0, 1));
        queue.postAction(new DispatchQueueTask() {
            @Override
            public void run() {
                ranAfter.set(true);
            }
        });
        // The main looper is not idled, so the animation cannot end; the next action must still be
        // waiting after a second.
        Thread.sleep(1000);
        assertFalse(ranAfter.get());
        queue.close();
    }
}
