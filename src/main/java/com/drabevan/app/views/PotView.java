/*
 * Shows the total pot as formatted text. updateState builds the string from a resource template
 * and the amount converter, then measures its bounds, which set both the view's size and the text
 * baseline.
 */
package com.drabevan.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.PotsModel;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.IAmountConverter;

public class PotView extends BaseView{

    private final IAmountConverter mAmountConverter;
    protected final PotsModel mPotsModel;
    protected String mPotString = "";
    protected Rect mPotStringBounds  = new Rect();
    protected float mTextVerticalOffset;

    public PotView(Context context, IAmountConverter amountConverter, PotsModel model) {
        super(context, model);
        mAmountConverter = amountConverter;
        mPotsModel = model;
    }

    @Override
    protected void updateState() {
        updatePositionToBottom(mPotsModel.center);
        mPotString = mContext.getString(R.string.MESSAGE_TOTAL_POT, mAmountConverter.toFullString( mPotsModel.totalPot));
        setTextPaint(Constants.POT_FONT_TEXT_SIZE);
        mPaint.getTextBounds(mPotString, 0, mPotString.length(), mPotStringBounds);
        mTextVerticalOffset = (mPotStringBounds.height() / 2f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is one pixel larger on each axis than the measured text bounds.
        updateMeasuredDimension(mPotStringBounds.width() + 1, mPotStringBounds.height() + 1);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setTextPaint(Constants.POT_FONT_TEXT_SIZE);
        // The baseline sits at -bounds.top, so the tallest glyph starts at the view's top edge:
        // bounds top -20 and bottom 5 give a baseline of 20.
        canvas.drawText(mPotString, getMeasuredWidth() / 2f,  mPotStringBounds.height() - mPotStringBounds.bottom, mPaint);
        Utils.drawBoundingBox(this, canvas);
    }
}
