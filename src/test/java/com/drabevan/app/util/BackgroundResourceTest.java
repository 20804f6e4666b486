/*
 * A 2160 by 3840 screen is handed to BackgroundResource.getResource, and the 16:9 resource with
 * 2560 in its name is expected.
 */
package com.drabevan.app.util;

import android.util.DisplayMetrics;

import com.drabevan.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The table's background is chosen by the screen's shape and size.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundResourceTest {

    @Test
    public void aScreenWiderThanEveryImageGetsTheWidest() {
        DisplayMetrics screen = new DisplayMetrics();
        // 3840/2160 is exactly 16/9, and the long side 3840 is larger than the 2560 in the
        // expected resource's name.
        screen.widthPixels = 2160;
        screen.heightPixels = 3840;
        assertEquals(R.drawable.bg_16_9_2560, BackgroundResource.getResource(screen));
    }
}
