/*
 * Lays its children out side by side in equal-width cells, each spanning the full height minus
 * margins. onMeasure gives every child an exact size of one cell minus its margins. onLayout then
 * places each visible child either in the next free cell or in the cell named by its
 * LayoutParams.column. The column count comes from the numColumns XML attribute or from
 * setNumColumns. Both passes cast child params to UniformLayout.LayoutParams, so the check and
 * generate overrides keep children supplied with that type.
 */
package com.drabevan.app.UIViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.drabevan.app.R;

public class UniformLayout extends ViewGroup {
    /**
     * Number of cells across the width; a negative value gives one cell per child.
     */
    int mNumColumns;

    /**
     * The new count takes effect on the next measure and layout pass, which requestLayout
     * schedules.
     */
    public void setNumColumns(int num) {
        mNumColumns = num;
        requestLayout();
    }

    public UniformLayout(Context context) {
        super(context);
        // Code-only construction has no attributes to read, so it uses the shared default of -1
        // columns.
        this.mNumColumns = DEFAULT_COLUMNS;
    }

    public UniformLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomAttrs(context, attrs);
    }

    public UniformLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomAttrs(context, attrs);
    }

    private void setCustomAttrs(Context context, AttributeSet attrs) {
        // Recycling in finally returns the TypedArray even if reading the attribute throws.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.UniformLayout);
        try {
            this.mNumColumns = a.getInt(R.styleable.UniformLayout_numColumns, DEFAULT_COLUMNS);
        } finally {
            a.recycle();
        }
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int w = r - l;
        int h = b - t;

        // A negative column count (the default) divides the width by the child count, so each
        // child gets one cell (the whole width while there are none); zero columns divides by zero.
        int childWidth = w / (mNumColumns < 0 ? Math.max(1, this.getChildCount()) : mNumColumns);
        int column = 0;

        for (int i = 0; i < getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child != null) {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // A child with an explicit column still advances the running counter. For example,
                // if the second of three visible children has column 0, the children land in cells
                // 0, 0 and 2.
                boolean forceCell = lp.column != LayoutParams.DEFAULT_COLUMN;
                // GONE children take no cell and do not advance the counter, although onMeasure
                // still measures them.
                if (child.getVisibility() != View.GONE) {
                    // Example: width 301 with 3 columns gives childWidth 100, so cell 2 spans 200
                    // to 300 and the leftover pixel at the right stays empty.
                    int l1 = childWidth * (forceCell ? lp.column : column);
                    int r1 = l1 + childWidth;
                    child.layout(l1 + lp.leftMargin, lp.topMargin,
                            r1 - lp.rightMargin, h - lp.bottomMargin);
                    column++;
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // This is the same divisor as in onLayout, so each child's measured width matches the cell
        // it is later placed in.
        int childWidth = this.getMeasuredWidth() / (mNumColumns < 0 ? Math.max(1, this.getChildCount()) : mNumColumns);
        int childHeight = this.getMeasuredHeight();

        for (int i = 0; i < getChildCount(); i++) {
            View child = this.getChildAt(i);
            if (child != null) {
                UniformLayout.LayoutParams lp = (UniformLayout.LayoutParams) child.getLayoutParams();
                /*
                 * 这句代码的意思是让改变后的子组件在ViewGroup中自动拉伸或收缩一定的大小
                 */
                child.measure(MeasureSpec.makeMeasureSpec(childWidth - (lp.leftMargin + lp.rightMargin), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(childHeight - (lp.topMargin + lp.bottomMargin), MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // When addView receives params that fail this check, ViewGroup converts them with
        // generateLayoutParams(ViewGroup.LayoutParams).
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(this.getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        // Only width and height are copied, so margins are zero and column keeps its default.
        return new LayoutParams(p.width, p.height);
    }

    /**
     * The default of -1 selects the one-cell-per-child mode in both passes.
     */
    private static final int DEFAULT_COLUMNS = -1;

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        /**
         * The value -1 means the child has no fixed cell and takes the next one in order.
         */
        private static final int DEFAULT_COLUMN = -1;

        public int column = DEFAULT_COLUMN;

        public LayoutParams(int width, int height) {
            super(width, height);
        }


        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.UniformLayout_LayoutParams);
            try {
                this.column = a.getInt(R.styleable.UniformLayout_LayoutParams_layout_uniformColumn, DEFAULT_COLUMN);
            } finally {
                a.recycle();
            }
        }
    }
}
