package com.drabevan.app.UIViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.app.R;

/**
 * A layout that arranges its children in a horizontal line, distributing them equally.
 * If the count of children combined with the spacing between them exceeds the available space,
 * the view becomes smaller and overlaps its children, the last child being most (bottom) on top, and
 * the first least (top) on top.

 * Warning: elements inside this layout cannot use gravity
 */
public class FitLayout extends ViewGroup {
    /**
     * Fixed child size from attributes; every child is forced to exactly this size, whatever its
     * own layout params say.
     */
    private int mChildWidth;
    private int mChildHeight;
    private int mChildSpacing;

    public FitLayout(Context context) {
        super(context);
    }

    public FitLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomAttrs(context, attrs);
    }

    public FitLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomAttrs(context, attrs);
    }

    private void setCustomAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FitLayout);
        try {
            mChildWidth = a.getDimensionPixelSize(R.styleable.FitLayout_childSizeX, 0);
            mChildHeight = a.getDimensionPixelSize(R.styleable.FitLayout_childSizeY, 0);
            mChildSpacing = a.getDimensionPixelSize(R.styleable.FitLayout_childSpacing, 0);
        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int totalWidth = (right - left);
        int totalHeight = (bottom - top);
        int childCount = getChildCount();

        if (childCount < 1) {
            return;
        }

        // Width the row needs with full spacing; e.g. 4 children of 50 px with 10 px spacing gives
        // 230 px.
        int totalChildrenWidth = mChildWidth * childCount + mChildSpacing * (childCount - 1);
        // Horizontal step between the left edges of consecutive children, at most the child width
        // plus the spacing
        float dx = Math.min(mChildWidth + mChildSpacing, (float)(totalWidth - mChildWidth) / (float)(childCount - 1));

        // Leave half the unused space on the left
        float currX = (float)Math.max(0, totalWidth - totalChildrenWidth) / 2.0f;
        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);
            if (v != null) {
                v.layout((int)currX, 0, (int)currX + mChildWidth, mChildHeight);
                currX += dx;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthAvailable = MeasureSpec.getSize(widthMeasureSpec);

        int totalChildrenWidth = 0;
        int childCount = getChildCount();
        // Every child is measured with the exact configured size.
        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);
            if (v != null) {
                v.measure(MeasureSpec.makeMeasureSpec(mChildWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(mChildHeight, MeasureSpec.EXACTLY));
                totalChildrenWidth += v.getMeasuredWidth();
            }
        }
        // The layout never asks for more than the width it was offered, which is what makes the
        // children overlap in onLayout.
        int totalWidth = Math.min(totalChildrenWidth + mChildSpacing * Math.max(0, childCount - 1), widthAvailable);
        int totalHeight = mChildHeight;
        setMeasuredDimension(totalWidth, totalHeight);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof LayoutParams) {
            return true;
        }
        return false;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p.width, p.height);
    }

    /**
     * Layout information associated with each of the views.
     */
    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }
    }
}
