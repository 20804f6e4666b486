package com.drabevan.app.UIViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.app.R;

import junit.framework.Assert;

/**
 * A layout that vertically stacks its elements, beginning from the top-most element.
 * The content is vertically centered if it fits the height of the container with room to spare.
 *
 * Optionally, each element will have a minimum margin on the top.
 * If the margins assigned to the elements and their height exceeds the height of the container,
 * the elements will reduce their top margins (down to the minimum) in order to fit.
 *
 * Warning: When using 'minimum margins', the following must be true:
 *  sum(heights) + sum(margins) <= height
 *
 * Warning: elements inside this layout cannot use gravity
 */
public class ExpandingLayout extends ViewGroup {

    /**
     * Sum of every child's measured height plus its vertical margins, using the minimum top margin
     * where one is set; rebuilt on each measure pass and read by onLayout.
     */
    private int mTotalChildrenHeight = 0;
    /**
     * Sum of (topMargin - minMarginTop) over children with a minimum margin: the most height the
     * layout can hand out as extra top margin.
     */
    private int mTotalExpandHeight = 0;

    public ExpandingLayout(Context context) {
        super(context);
    }

    public ExpandingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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

        if (childCount < 2) {
            return;
        }

        // Extra height space that is left
        int extraHeight = totalHeight - mTotalChildrenHeight;
        // Shrinks as each expanding child takes its share, so later children can never receive
        // more than what is left.
        int extraHeightLeft = extraHeight;
        // Vertical offset from the top where children are laid out.
        // We center vertically if the height taken by the elements does not fill the entire screen.
        int vOffset = Math.max(0, extraHeight - mTotalExpandHeight) / 2;

        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);
            if (v != null) {
                LayoutParams params = (LayoutParams) v.getLayoutParams();
                int topMargin = params.topMargin;
                // Shift elements to emulate expansion, starting from the top-most.
                if (params.minMarginTop != LayoutParams.DEFAULT_MIN_MARGIN) {
                    // Find the percentage of the screen where the top-margin lies,
                    // relative to the max height requested by this element
                    int pixelsDiff = (params.topMargin - params.minMarginTop);
                    // Each child gets the share of extra space matching its share of
                    // mTotalExpandHeight; e.g. a 30 px range out of 60 px total with 40 px extra
                    // gives (int)(40 * 0.5) = 20 px. Only reached when some child has a minimum
                    // margin, and mTotalExpandHeight is then zero only if every range is zero,
                    // giving 0/0 = NaN, which casts to 0.
                    float fraction = (float) pixelsDiff / (float) mTotalExpandHeight;
                    // Extend the element to encompass this fraction
                    // of the total extra screen allocated to expansion.
                    int expandPixels = (int)(extraHeight * fraction);
                    // Expand while staying within bounds, and not exceeding the max height
                    int usedPixels = Math.min(Math.min(pixelsDiff, expandPixels), extraHeightLeft);
                    extraHeightLeft -= usedPixels;
                    // The margin ends up between minMarginTop and the declared topMargin.
                    topMargin = params.minMarginTop + usedPixels;
                }
                int hMargin = params.leftMargin + params.rightMargin;
                int vMargin = topMargin + params.bottomMargin;
                int totalChildWidth = v.getMeasuredWidth() + hMargin;
                int totalChildHeight = v.getMeasuredHeight() + vMargin;

                // Center the item horizontally
                int l = (totalWidth - totalChildWidth) / 2;
                int r = l + totalChildWidth;
                // Placed with the top margin applied below vOffset; because vOffset only grows,
                // children never overlap vertically.
                v.layout(l + params.leftMargin, vOffset + topMargin, r - params.rightMargin, vOffset + totalChildHeight - params.bottomMargin);

                vOffset += totalChildHeight;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Takes the container size from the specs before the children are measured.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mTotalChildrenHeight = 0;
        mTotalExpandHeight = 0;
        int childCount = getChildCount();
        // With fewer than two children nothing is measured or laid out, so a single child keeps no
        // size from this layout.
        if (childCount < 2) {
            return;
        }

        int totalWidth = getMeasuredWidth();
        int totalHeight = getMeasuredHeight();

        // Measure every child after the first, each with the height still left.
        for (int i = 1; i < childCount; ++i) {
            View v = getChildAt(i);
            if (v != null) {
                // Each child's height limit is what earlier children have left, so children
                // measured first have priority over later ones.
                customMeasureChild(v, totalWidth, totalHeight - mTotalChildrenHeight);
            }
        }
        // Measure the first child
        customMeasureChild(getChildAt(0), totalWidth, totalHeight - mTotalChildrenHeight);
        // Fails when the children with their minimum margins do not fit; this is the rule stated
        // in the class comment.
        Assert.assertTrue(totalHeight >= mTotalChildrenHeight);
    }

    private void customMeasureChild(View v, int widthLeft, int heightLeft) {
        LayoutParams params = (LayoutParams) v.getLayoutParams();
        // A minimum margin must not be larger than the declared top margin, or the expansion range
        // would be negative.
        Assert.assertTrue(params.minMarginTop == LayoutParams.DEFAULT_MIN_MARGIN ||params.minMarginTop <= params.topMargin);

        int topMargin = params.topMargin;
        if (params.minMarginTop != LayoutParams.DEFAULT_MIN_MARGIN) {
            topMargin = params.minMarginTop;
            // Measures with the minimum margin so the layout sees the smallest height; the
            // difference is the range the child may grow into.
            mTotalExpandHeight += (params.topMargin - params.minMarginTop);
        }
        int hMargin = params.leftMargin + params.rightMargin;
        int vMargin = topMargin + params.bottomMargin;
        int itemWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthLeft - hMargin, MeasureSpec.AT_MOST);
        // Can go negative when earlier children have used up the height; the assertion in
        // onMeasure catches that case afterwards.
        int itemHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightLeft - vMargin, MeasureSpec.AT_MOST);
        v.measure(itemWidthMeasureSpec, itemHeightMeasureSpec);
        mTotalChildrenHeight += v.getMeasuredHeight() + vMargin;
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

        // Do not give a minimum margin by default.
        public static final int DEFAULT_MIN_MARGIN = -1;

        public int minMarginTop = DEFAULT_MIN_MARGIN;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.ExpandingLayout_LayoutParams);
            try {
                // Without the attribute this stays DEFAULT_MIN_MARGIN (-1), which means the child
                // has a fixed top margin.
                minMarginTop = a.getDimensionPixelSize(R.styleable.ExpandingLayout_LayoutParams_layout_minMarginTop, DEFAULT_MIN_MARGIN);
            } finally {
                a.recycle();
            }
        }
    }
}
