/*
 * A FrameLayout reporting no overlapping rendering, so alpha can apply per child without an
 * offscreen layer.
 */
package com.drabevan.app.UIViews;

import android.content.Context;
import android.widget.FrameLayout;

public class NonOverlappingLayout extends FrameLayout {
    public NonOverlappingLayout(Context context) {
        super(context);
    }

    @Override
    public boolean hasOverlappingRendering() {
        return false;
    }
}
