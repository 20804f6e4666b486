package com.drabevan.app.UIViews;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * ImageView that keeps its image's aspect ratio: with an exact height it takes the width that
 * goes with it, otherwise the height that goes with its width.
 */
public class ScalingImageView extends ImageView {
    public ScalingImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        // Without a drawable or an intrinsic size, there is no ratio, so the usual measuring
        // applies.
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // For example a 100x140 image given an exact height of 280 measures 200x280.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
            width = height * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
        } else {
            // E.g. a 100x140 image 300 wide gets height 420. The limit in the height spec is not
            // applied here.
            height = width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
        }
        setMeasuredDimension(width, height);
    }
}
