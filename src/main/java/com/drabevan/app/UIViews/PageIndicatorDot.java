/*
 * A white circle indicator for one page: only an outline while unselected and a filled disc once
 * setIsSelected(true), which triggers a redraw.
 */
package com.drabevan.app.UIViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.drabevan.app.Utils;

public class PageIndicatorDot extends View {
    /**
     * Shared by every dot and computed once, when the class loads.
     */
    private static float radius = Utils.adjustSize(10);
    private static float stroke = Utils.adjustSize(4);
    protected Paint mPaint;
    protected boolean mIsSelected = false;
    public PageIndicatorDot(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xFFFFFFFF);
        mPaint.setStrokeWidth(Utils.adjustSize(4));
    }

    public void setIsSelected(boolean selected) {
        mIsSelected = selected;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores the parent's specs; the extra stroke width leaves room for half the stroke on
        // each side, e.g. radius 10 and stroke 4 give a 24 px square.
        setMeasuredDimension((int)(2*radius + stroke), (int)(2*radius + stroke));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mPaint.setStyle(mIsSelected ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
        canvas.drawCircle(canvas.getWidth()/2.0f, canvas.getHeight()/2.0f, radius, mPaint);
    }
}
