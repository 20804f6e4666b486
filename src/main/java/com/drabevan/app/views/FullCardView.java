/*
 * Draws the hero card as an image view that listens to its CardModel. Each onUpdated copies the
 * face, alpha, fade and hero alpha, recomputes the horizontal scale, sets visibility on the main
 * thread and requests a redraw. onMeasure records the measured size, and updateScale narrows the
 * card rect around its horizontal center. onDraw shows the back, the face when selected, or a
 * cross-fade, then adds a black fade overlay.
 */
package com.drabevan.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.support.annotation.NonNull;

import com.drabevan.app.UIViews.ScalingImageView;
import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.UpdatableModel;
import com.drabevan.app.util.Bitmaps;

@SuppressLint("ViewConstructor")
public class FullCardView extends ScalingImageView implements UpdatableModel.Listener {

    /**
     * Used as the multiplier of a LightingColorFilter here and in CardView; its RGB bytes are
     * zero, so filtered pixels come out black.
     */
    public static final int BLACK_FILTER = 0xFF000000;

    private final CardModel mCardModel;
    private RectF mMeasuredCardRect;
    private RectF mCardRect;
    private float mAlpha;
    private float mFade;
    private float mHeroAlpha;
    private Bitmap mBitmap;
    private Bitmap mBackBitmap;


    private final LightingColorFilter mLightingColorFilter = new LightingColorFilter(BLACK_FILTER, 0);
    private byte mFace = -1;

    Paint mPaint;

    protected void updateVisibility() {
        updateVisibility(mCardModel.isVisible);
    }

    protected void updateVisibility(final boolean isVisible) {
        final Runnable updateVisibilityRunnable = new Runnable() {
            @Override
            public void run() {
                setVisibility(isVisible ? VISIBLE : GONE);
            }
        };
        // setVisibility runs directly on the main thread; a call from any other thread is posted
        // to the view's queue instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            updateVisibilityRunnable.run();
        } else {
            post(updateVisibilityRunnable);
        }
    }

    public FullCardView(Context context, CardModel cardModel) {
        super(context);
        mPaint = new Paint();
        mMeasuredCardRect = new RectF();
        mCardRect = new RectF();
        mBitmap = null;
        mBackBitmap = Bitmaps.CARD_BACK_HERO_BITMAP;
        mCardModel = cardModel;
        mCardModel.addListener(this);
        setImageBitmap(Bitmaps.CARD_BACK_HERO_BITMAP);
        updateState();
        updateVisibility();
    }

    private void updateCardFace() {
            mBitmap = (mFace < 0) ? null : Utils.getCardBitmap(Bitmaps.HERO_CARDS, mFace);
    }

    private void updateScale() {
        float scaleX = mCardModel.scaleX;
        if (scaleX > 1.0f) {
            scaleX = 2.0f - scaleX;
        }
        // With a measured width of 200 and scaleX 1.5, the folded scale is 0.5, the offset is 50,
        // and the card spans 50 to 150.
        float offset = (mMeasuredCardRect.width() - mMeasuredCardRect.width() * scaleX) / 2f;
        mCardRect.left = offset;
        mCardRect.right = mMeasuredCardRect.right - offset;
        // Top is never set and stays 0 from the constructor.
        mCardRect.bottom = mMeasuredCardRect.bottom;
    }

    protected void updateState() {
        if (mFace != mCardModel.face) {
            mFace = mCardModel.face;
            updateCardFace();
        }
        mAlpha = mCardModel.alpha;
        mFade = mCardModel.fade;
        mHeroAlpha = mCardModel.heroAlpha;
        updateScale();
    }

    @Override
    public void onUpdated() {
        updateState();
        updateVisibility();
        // postInvalidate, unlike invalidate, may be called from a thread other than the main one.
        postInvalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mMeasuredCardRect.right = getMeasuredWidth();
        mMeasuredCardRect.bottom = getMeasuredHeight();
        // Re-run because the offset depends on the newly measured width; before the first measure
        // the width is 0 and the rect is empty.
        updateScale();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        setAlpha(mAlpha);
        mPaint.setAlpha(255);
        mPaint.setColorFilter(null);

        if (mCardModel.isShowing) {
            canvas.drawBitmap((mBitmap != null && mCardModel.isSelected) ? mBitmap : mBackBitmap, null, mCardRect, mPaint);
        } else {
            if (mBitmap != null) {
                // The back is drawn first at 1 - heroAlpha and the face over it at heroAlpha, so 0
                // shows only the back and 1 only the face.
                mPaint.setAlpha((int) ((1.0f - mHeroAlpha) * 255));
                canvas.drawBitmap(mBackBitmap, null, mCardRect, mPaint);
                mPaint.setAlpha((int) (mHeroAlpha * 255));
                canvas.drawBitmap(mBitmap, null, mCardRect, mPaint);
            } else {
                canvas.drawBitmap(mBackBitmap, null, mCardRect, mPaint);
            }
        }


        if (mFade > 0.0f) {
            mPaint.setColorFilter(mLightingColorFilter);
            mPaint.setAlpha((int) (mFade * 255));
            canvas.drawBitmap((mBitmap != null) ? mBitmap : mBackBitmap, null, mCardRect, mPaint);
        }
    }
}
