package com.drabevan.app.UIViews;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.app.R;
import com.drabevan.app.util.GameConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's own widgets on a plain screen: the stepping slider of the buy-in dialogs and the
 * toolbar layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class UIViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, view.getWidth() - 5, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void aSecondPressOnTheSliderStepsOnce() {
        Slider slider = new Slider(activity);
        activity.setContentView(slider, new ViewGroup.LayoutParams(600, 100));
        slider.setMax(100);
        slider.setSliderProgress(50);
        idleFor(10);

        // A tap ahead of the thumb steps once; pressed again at once and held for the first
        // repeat delay, it steps once more.
        int delay = GameConstants.SPEED_STEPS[0];
        touch(slider, MotionEvent.ACTION_DOWN);
        touch(slider, MotionEvent.ACTION_UP);
        assertEquals(51, slider.getProgress());
        idleFor(delay / 3);
        touch(slider, MotionEvent.ACTION_DOWN);
        idleFor(delay);
        touch(slider, MotionEvent.ACTION_UP);
        assertEquals(51 + GameConstants.INCREMENT_STEPS[0], slider.getProgress());
    }

    @Test
    public void emptyToolbarLayoutsMeasure() {
        int exactly = View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY);
        FitLayout fit = new FitLayout(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.childSpacing, "10px").build());
        fit.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST), exactly);
        assertEquals(0, fit.getMeasuredWidth());

        UniformLayout uniform = new UniformLayout(activity);
        uniform.measure(exactly, exactly);
        uniform.layout(0, 0, 300, 300);
        assertEquals(300, uniform.getMeasuredWidth());
    }
}
