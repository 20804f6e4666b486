/*
 * Draws the dealer button bitmap centered on the DealerButtonModel's center, at a fixed dimension
 * height and the bitmap's own aspect ratio; the model's alpha is read on every draw.
 */
package com.drabevan.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.DealerButtonModel;

@SuppressLint("ViewConstructor")
public class DealerButtonView extends BaseView {

    protected final Bitmap mButtonBitmap;
    protected final float mButtonRatio;
    protected final float mButtonH;
    protected final float mButtonW;
    protected final RectF mButtonRect;
    protected DealerButtonModel mDealerButtonModel;

    public DealerButtonView(Context context, DealerButtonModel buttonModel) {
        super(context, buttonModel);
        mDealerButtonModel = buttonModel;

        mButtonBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dealer_button);
        mButtonRatio = ((float)mButtonBitmap.getWidth()) / ((float)mButtonBitmap.getHeight());
        mButtonH = getResources().getDimension(R.dimen.dealer_size);
        // A 120 by 100 bitmap gives a ratio of 1.2, so a 50 pixel height yields a 60 pixel width.
        mButtonW = mButtonRatio * mButtonH;
        // Centered on 0,0, so onDraw only has to translate to the view center.
        mButtonRect = new RectF(- mButtonW / 2f, - mButtonH / 2f, mButtonW / 2f, mButtonH / 2f);

        updateState();
    }

    @Override
    protected void updateState() {
        updatePositionToCenter(mDealerButtonModel.center);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        updateMeasuredDimension((int) mButtonW, (int) mButtonH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Alpha is taken from the model here rather than in updateState, so a change to it shows
        // on the next redraw.
        setAlpha(mDealerButtonModel.alpha);
        canvas.save();
        canvas.translate(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f);
        canvas.drawBitmap(mButtonBitmap, null, mButtonRect, mPaint);
        canvas.restore();
        Utils.drawBoundingBox(this, canvas);
    }

}
