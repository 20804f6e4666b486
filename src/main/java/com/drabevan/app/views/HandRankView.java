/*
 * Draws the hand-rank text from a HandRankModel in a rounded, highlight-coloured box. updateState
 * stores the text and measures its bounds, onMeasure adds the margins to those bounds, and onDraw
 * places the text by the same bounds.
 */
package com.drabevan.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.HandRankModel;
import com.drabevan.app.util.Constants;

public class HandRankView extends BaseView{

    private final int V_MARGIN;
    private final int H_MARGIN;
    protected final HandRankModel mHandRankModel;
    protected String mHandRankString = "";
    protected Rect mHandRankStringBounds  = new Rect();

    public HandRankView(Context context, HandRankModel model) {
        super(context, model);
        mHandRankModel = model;
        V_MARGIN = getResources().getDimensionPixelSize(R.dimen.hand_rank_margin_vertical);
        H_MARGIN = getResources().getDimensionPixelSize(R.dimen.hand_rank_margin_horizontal);
    }

    @Override
    protected void updateState() {
        updatePositionToBottom(mHandRankModel.center);
        mHandRankString = mHandRankModel.text;
        setTextPaint(Constants.PLAYER_NAME_TEXT_SIZE);
        mPaint.getTextBounds(mHandRankString, 0, mHandRankString.length(), mHandRankStringBounds);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateMeasuredDimension(mHandRankStringBounds.width() + 1 + H_MARGIN, mHandRankStringBounds.height() + 1 + V_MARGIN);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setTextPaint(Constants.PLAYER_NAME_TEXT_SIZE);
        mPaint.setColor(getResources().getColor(R.color.chip_highlight));
        // The colour is set before each fill and text draw, since both share mPaint.
        canvas.drawRoundRect(new RectF(0, 0, getMeasuredWidth(), getMeasuredHeight()), 10, 10, mPaint);
        mPaint.setColor(Color.WHITE);
        // bounds.height() - bounds.bottom equals -bounds.top, the text's rise above its baseline:
        // with top -30 and bottom 8 the baseline lands 30 plus half the vertical margin down,
        // leaving half the margin above the text and half below.
        canvas.drawText(mHandRankString, getMeasuredWidth() / 2f, mHandRankStringBounds.height() - mHandRankStringBounds.bottom + V_MARGIN / 2f, mPaint);
        Utils.drawBoundingBox(this, canvas);
    }
}
