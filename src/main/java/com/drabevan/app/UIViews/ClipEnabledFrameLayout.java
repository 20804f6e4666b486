package com.drabevan.app.UIViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that draws only inside its clip bounds, also on systems older than Android 4.3,
 * whose View has no clip bounds.
 */
public class ClipEnabledFrameLayout extends FrameLayout {
    private Rect mClipBounds;

    public ClipEnabledFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without a background a layout skips draw(), where the clip is applied.
        setWillNotDraw(false);
    }

    /**
     * Null draws the whole view. The rect is copied, in both directions, as View does.
     */
    @Override
    public void setClipBounds(Rect clipBounds) {
        mClipBounds = clipBounds == null ? null : new Rect(clipBounds);
        // The bounds are applied only in draw(), so the view must be drawn again.
        invalidate();
    }

    @Override
    public Rect getClipBounds() {
        return mClipBounds == null ? null : new Rect(mClipBounds);
    }

    @Override
    public void draw(Canvas canvas) {
        if (mClipBounds != null) {
            // The clip lasts only until restore, so the parent and the views drawn after this one
            // are not cut by it.
            canvas.save();
            canvas.clipRect(mClipBounds);
            super.draw(canvas);
            canvas.restore();
        } else {
            super.draw(canvas);
        }
    }
}
