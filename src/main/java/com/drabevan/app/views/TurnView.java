/*
 * Draws a red radial glow filling a fixed-size square centred on the turn-light model's position.
 * `updateState` moves the view and posts the visibility change to the UI thread. `onDraw` applies
 * the model's alpha and fills a circle with a gradient shader set up once in the constructor.
 */
package com.drabevan.app.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

import com.drabevan.app.Utils;
import com.drabevan.app.models.TurnLightModel;

/**
 * Draws the action light
 */
public class TurnView extends BaseView {
    protected final TurnLightModel mTurnLightModel;
    protected final Shader mShader;
    protected final int mWidth = (int) Utils.adjustSize(300);
    protected final int mHeight =  (int) Utils.adjustSize(300);

    public TurnView(Context context, TurnLightModel turnLightModel) {
        super(context, turnLightModel);
        mTurnLightModel = turnLightModel;

        // Opaque red at the centre fades to transparent red at half the height, the same radius as
        // the drawn circle, so the mirror tiling beyond that radius is never visible.
        mShader = new RadialGradient(mWidth / 2f,
                mHeight / 2f, mHeight / 2f, Color.parseColor("#FFFF0000"), Color.parseColor("#00FF0000"), Shader.TileMode.MIRROR);

        mPaint.setColor(Color.WHITE);
        // The shader supplies the colour, while this alpha of 204 (80% of 255) still scales it.
        mPaint.setAlpha(204);
        mPaint.setStrokeWidth(1);
        mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mPaint.setShader(mShader);
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Returning false lets `setAlpha` fade the view directly without an offscreen layer.
        return false;
    }

    @Override
    protected void updateState() {
        updatePositionToCenter(mTurnLightModel.center);

        // Posted so the visibility change runs on the UI thread even when `updateState` is called
        // elsewhere.
        post(new Runnable() {
            @Override
            public void run() {
                if (mTurnLightModel.isVisible) {
                    setVisibility(VISIBLE);
                } else {
                    setVisibility(GONE);
                }
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateMeasuredDimension(mWidth, mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        setAlpha(mTurnLightModel.alpha);
        int actualWidth = getMeasuredWidth();
        int actualHeight = getMeasuredHeight();

        final int circleCenterX = actualWidth / 2;
        final int circleCenterY = actualHeight / 2;
        // The radius is half the measured height, so the circle fills the square view.
        canvas.drawCircle(circleCenterX,
                circleCenterY,
                actualHeight / 2,
                mPaint);

        Utils.drawBoundingBox(this, canvas);
    }
}
