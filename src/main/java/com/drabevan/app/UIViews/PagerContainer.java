package com.drabevan.app.UIViews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout around a ViewPager, its first child, that shows the pages beside the current one
 * where they reach out of the pager.
 */
public class PagerContainer extends FrameLayout implements ViewPager.OnPageChangeListener {
    private ViewPager mPager;

    public PagerContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the pager draw its neighbouring pages past its own bounds, into this container.
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The first child must be a ViewPager or the cast fails; children exist only after
        // inflation, so the constructor cannot look it up.
        mPager = (ViewPager) getChildAt(0);
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    /**
     * A swipe that starts beside the pager moves the pager too.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Puts the event in the pager's coordinates; e.g. x 10 here, with the pager's left at 40,
        // reaches it as x -30.
        event.offsetLocation(-mPager.getLeft(), -mPager.getTop());
        return mPager.dispatchTouchEvent(event);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // The pager does not redraw what it draws outside its bounds, so the container does.
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
