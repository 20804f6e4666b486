/*
 * Each custom view is built inside one plain Activity, then driven with synthetic single-pointer
 * touches or direct measure calls. Time passes only through idleFor, which advances Robolectric's
 * main looper. So long-press and repeat timers fire only when a test moves the clock between a
 * down and an up.
 */
package com.drabevan.app.views;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.drabevan.app.R;
import com.drabevan.app.UIViews.FitLayout;
import com.drabevan.app.UIViews.Slider;
import com.drabevan.app.UIViews.UniformLayout;
import com.drabevan.app.models.ChipsModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.SeatPositionModel;
import com.drabevan.app.util.ChipsAmountConverter;
import com.drabevan.app.util.GameConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.drabevan.app.util.Constants.CHIP_SIZE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own views on a plain screen: a seat's touch area, a stack of chips, the stepping
 * slider of the buy-in dialogs and the toolbar layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a fresh activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action, float x, float y) {
        // The event is stamped with the current uptime, which tracks the looper clock, so the gaps
        // between events come only from idleFor.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aSeatTappedTwiceQuicklyIsNotLongPressed() {
        // A square seat of 100 px
        SeatPositionModel position = new SeatPositionModel(0);
        // These are the corner points of the 100 px square; the other border points are left as
        // the SeatPositionModel constructor set them.
        position.center.set(50, 50);
        position.border[1].p2.set(100, 0);
        position.border[0].p1.set(100, 0);
        position.border[0].p2.set(100, 100);
        position.border[2].p2.set(0, 100);
        position.seat = new SeatModel(0, position);
        PlaceView seat = new PlaceView(activity, 0, 0, 100, 100, position);
        activity.setContentView(seat);
        final int[] presses = new int[2];
        seat.setOnPressListener(new PlaceView.OnPressListener() {
            @Override
            public void onPress(SeatModel seatModel) {
                presses[0]++;
            }

            @Override
            public boolean onLongPress(SeatModel seatModel) {
                presses[1]++;
                return true;
            }
        });

        // Tapped, then pressed again a moment later and released before a long press is due
        int timeout = ViewConfiguration.getLongPressTimeout();
        touch(seat, MotionEvent.ACTION_DOWN, 50, 50);
        touch(seat, MotionEvent.ACTION_UP, 50, 50);
        // If the timeout were 400 ms, this is a 100 ms gap and then a 300 ms hold. That is 400 ms
        // since the first down, but only 300 ms for the second press itself.
        idleFor(timeout / 4);
        touch(seat, MotionEvent.ACTION_DOWN, 50, 50);
        idleFor(timeout - timeout / 4);
        touch(seat, MotionEvent.ACTION_UP, 50, 50);
        assertEquals(2, presses[0]);
        assertEquals(0, presses[1]);
    }

    @Test
    public void aPotWithNoAmountCentresItsChip() {
        ChipsModel pot = new ChipsModel();
        pot.center.set(200, 200);
        // The pot has showAmount and isBoxed set but no amount, so only the chip square is
        // expected, centred on (200, 200).
        pot.showAmount = true;
        pot.isBoxed = true;
        BetView view = new BetView(activity, new ChipsAmountConverter(), pot);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        // The margins are the centre minus half the chip size, truncated to int. With a chip size
        // of 30 they would be 200 - 15 = 185.
        assertEquals((int) (200 - CHIP_SIZE / 2f), params.leftMargin);
        assertEquals((int) (200 - CHIP_SIZE / 2f), params.topMargin);
    }

    @Test
    public void aSecondPressOnTheSliderStepsOnce() {
        Slider slider = new Slider(activity);
        // At 600 px wide, x = 595 sits at the far right, ahead of a thumb at progress 50 of 100.
        activity.setContentView(slider, new ViewGroup.LayoutParams(600, 100));
        slider.setMax(100);
        slider.setSliderProgress(50);
        idleFor(10);

        // A tap ahead of the thumb steps once; pressed again at once and held for the first
        // repeat delay, it steps once more.
        int delay = GameConstants.SPEED_STEPS[0];
        touch(slider, MotionEvent.ACTION_DOWN, 595, 50);
        touch(slider, MotionEvent.ACTION_UP, 595, 50);
        // A single tap moves the progress by exactly one, from 50 to 51.
        assertEquals(51, slider.getProgress());
        // The second down comes a third of a repeat delay after the first up and is held for one
        // full delay. The expected total allows one INCREMENT_STEPS[0] step for the whole second
        // press, so any extra step makes the progress larger.
        idleFor(delay / 3);
        touch(slider, MotionEvent.ACTION_DOWN, 595, 50);
        idleFor(delay);
        touch(slider, MotionEvent.ACTION_UP, 595, 50);
        assertEquals(51 + GameConstants.INCREMENT_STEPS[0], slider.getProgress());
    }

    @Test
    public void emptyToolbarLayoutsMeasure() {
        // With no children, a width of 0 under AT_MOST 300 shows that the 10 px childSpacing is
        // not counted when there is nothing to space.
        int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        FitLayout fit = new FitLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.childSpacing, "10px").build());
        fit.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), exactly);
        assertEquals(0, fit.getMeasuredWidth());

        UniformLayout uniform = new UniformLayout(activity);
        // An empty UniformLayout under EXACTLY 300 takes the exact size. layout() is run as well,
        // so the empty case also goes through a layout pass.
        uniform.measure(exactly, exactly);
        uniform.layout(0, 0, 300, 300);
        assertEquals(300, uniform.getMeasuredWidth());
    }
}
