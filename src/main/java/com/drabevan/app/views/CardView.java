/*
 * Draws one playing card from a CardModel. updateState copies the model's center, alpha, fade,
 * hero alpha, angle and rectangle into fields, and reloads the face or back bitmap only when the
 * face or showing state has changed. onMeasure sizes the view from the unscaled card, using a
 * square around the half-diagonal when the card is rotated. onDraw rotates around the view center
 * and draws the back, the face or a cross-fade of both, then a black fade overlay. Hero, board and
 * player cards each use their own bitmap sets.
 */
package com.drabevan.app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.RectF;

import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.util.Bitmaps;

public class CardView extends BaseView{

    protected float mAngle;
    protected final CardModel mCardModel;
    protected final RectF mCardRect = new RectF();
    private float mAlpha;
    private float mFade;
    private float mHeroAlpha;
    private float mWidth;
    private float mHeight;
    protected Bitmap mBitmap;
    private Bitmap mBackBitmap;
    private boolean mIsShowing;


    /**
     * The RGB bytes of FullCardView.BLACK_FILTER are zero and nothing is added, so every pixel
     * drawn through this filter comes out black with its alpha kept, and the fade pass darkens the
     * card's shape.
     */
    private final LightingColorFilter mLightingColorFilter = new LightingColorFilter(FullCardView.BLACK_FILTER, 0);
    private byte mFace = -1;


    public CardView(Context context, CardModel cardModel) {
        super(context, cardModel);
        mCardModel = cardModel;
        updateState();
        // Needed after updateState because mIsShowing starts false, so a model that is not showing
        // never reaches updateCardBack there and mBackBitmap would stay null.
        updateCardBack();
    }

    @Override
    public boolean hasOverlappingRendering() {
        // Only hero cards can stack a face and a back in one pass, so only they ask for an
        // offscreen layer when the view alpha is applied.
        return mCardModel.isHeroCard;
    }


    private void updateCardBack() {
        if (mCardModel.isHeroCard) {
            mBackBitmap = Bitmaps.CARD_BACK_HERO_BITMAP;
        } else if (mCardModel.isBoardCard) {
            mBackBitmap = Bitmaps.CARD_BACK_BOARD_BITMAP;
        } else {
            if (mIsShowing) {
                mBackBitmap = Bitmaps.CARD_BACK_PLAYER_BITMAP;
            } else {
                mBackBitmap = Bitmaps.CARD_BACK_SMALL_BITMAP;
            }
        }
    }


    public void updateCardFace() {
        if (mFace < 0) {
            mBitmap = null;
        } else {

            Bitmap[] bitmaps = Bitmaps.PLAYER_CARDS;
            if (mCardModel.isHeroCard) {
                bitmaps = Bitmaps.HERO_CARDS;
            } else if (mCardModel.isBoardCard) {
                bitmaps = Bitmaps.CARDS;
            }
            mBitmap = Utils.getCardBitmap(bitmaps, mFace);
        }
    }

    @Override
    protected void updateState() {
        updatePositionToCenter(mCardModel.center);
        mAlpha = mCardModel.alpha;
        mFade = mCardModel.fade;
        mHeroAlpha = mCardModel.heroAlpha;
        mAngle = mCardModel.angle;

        // Relative to 0,0 (top/left)
        mCardRect.set(mCardModel.cardRect);

        // Now we are relative to the center view
        mCardRect.offset(- mCardRect.width() / 2f, - mCardRect.height() / 2f);


        if (mIsShowing != mCardModel.isShowing) {
            mIsShowing = mCardModel.isShowing;
            // Hero and board backs don't depend on isShowing, so only player cards refresh their
            // back here.
            if (!mCardModel.isHeroCard && !mCardModel.isBoardCard) {
                updateCardBack();
            }
        }

        if (mFace != mCardModel.face) {
            mFace = mCardModel.face;
            updateCardFace();
        }

        mWidth = mCardRect.width();
        mHeight = mCardRect.height();
        float scaleX = mCardModel.scaleX;
        // Values above 1 fold back, so 1.3 becomes 0.7; a scale running from 0 to 2 shrinks the
        // card to nothing at both ends and shows it at full width at 1.
        if (scaleX > 1.0f) {
            scaleX = 2.0f - scaleX;
        }
        // Scale horizontally around the center
        mCardRect.left *= scaleX;
        // The rect is centered on 0,0, so scaling both edges narrows it evenly: left -30 and right
        // 30 at scaleX 0.5 become -15 and 15.
        mCardRect.right *= scaleX;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAngle == 0 || mAngle == 180 || mAngle == 360) {
            updateMeasuredDimension((int) mWidth, (int) mHeight);
        } else {
            // Rotated card: measure the diagonal so any rotation fits
            double lengthFromCenterSq = (mWidth * 0.25f * mWidth + mHeight * 0.25f * mHeight);
            double lengthFromCenter = Math.sqrt(lengthFromCenterSq);
            // Twice the half-diagonal: a 60 by 80 card gives 900 + 1600 = 2500, root 50, so a 100
            // by 100 square that fits any rotation.
            final int diameter = (int) (2.0 * lengthFromCenter);
            updateMeasuredDimension(diameter, diameter);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(getMeasuredWidth() / 2f, getMeasuredHeight() / 2f);
        canvas.rotate(mAngle);
        setAlpha(mAlpha);
        // Reset because the fade pass leaves the shared paint with the black filter and a lower
        // alpha.
        mPaint.setAlpha(255);
        mPaint.setColorFilter(null);

        Bitmap bitmap = mBitmap;
        if (mCardModel.isHeroCard) {
            if (mCardModel.isShowing) {
                if (bitmap == null || ! mCardModel.isSelected) {
                    bitmap = mBackBitmap;
                }
                canvas.drawBitmap(bitmap, null, mCardRect, mPaint);
            } else {
                if (bitmap != null) {
                    if (mHeroAlpha > 0.0f) {
                        // With a heroAlpha of 0.25 the face is drawn at 63 and the back over it at
                        // 191, cross-fading between the two.
                        mPaint.setAlpha((int) (mHeroAlpha *255));
                        canvas.drawBitmap(bitmap, null, mCardRect, mPaint);
                    }
                    mPaint.setAlpha((int) ((1.0f - mHeroAlpha) *255));
                    canvas.drawBitmap(mBackBitmap, null, mCardRect, mPaint);
                } else {
                    canvas.drawBitmap(mBackBitmap, null, mCardRect, mPaint);
                }
            }
        } else {
            if (bitmap == null) {
                bitmap = mBackBitmap;
            }
            canvas.drawBitmap(bitmap, null, mCardRect, mPaint);
        }


        if (mFade > 0.0f) {
            mPaint.setColorFilter(mLightingColorFilter);
            mPaint.setAlpha((int) (mFade*255));
            canvas.drawBitmap(mBackBitmap, null, mCardRect, mPaint);
        }
        canvas.restore();
        Utils.drawBoundingBox(this, canvas);
    }

}
