package com.drabevan.app.views;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.drabevan.app.models.ChipsModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.SeatPositionModel;
import com.drabevan.app.util.ChipsAmountConverter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static com.drabevan.app.util.Constants.CHIP_SIZE;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The table's own views on a plain screen: a seat's touch area and a stack of chips.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(PlaceView view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, 50, 50, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aSeatTappedTwiceQuicklyIsNotLongPressed() {
        // A square seat of 100 px
        SeatPositionModel position = new SeatPositionModel(0);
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
        touch(seat, MotionEvent.ACTION_DOWN);
        touch(seat, MotionEvent.ACTION_UP);
        idleFor(timeout / 4);
        touch(seat, MotionEvent.ACTION_DOWN);
        idleFor(timeout - timeout / 4);
        touch(seat, MotionEvent.ACTION_UP);
        assertEquals(2, presses[0]);
        assertEquals(0, presses[1]);
    }

    @Test
    public void aPotWithNoAmountCentresItsChip() {
        ChipsModel pot = new ChipsModel();
        pot.center.set(200, 200);
        pot.showAmount = true;
        pot.isBoxed = true;
        BetView view = new BetView(activity, new ChipsAmountConverter(), pot);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertEquals((int) (200 - CHIP_SIZE / 2f), params.leftMargin);
        assertEquals((int) (200 - CHIP_SIZE / 2f), params.topMargin);
    }
}
