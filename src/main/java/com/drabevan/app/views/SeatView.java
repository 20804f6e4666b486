/*
 * Draws a seat as two centred text rows: the top row shows the last action or the player's name,
 * and the bottom row shows the stack or a status message. The constructor measures the seat number
 * and fixed row heights. `updateState` copies the `SeatModel` into fields, picks the row text and
 * shrinks the name to fit a width limit. `onMeasure` sizes the view from those bounds, and
 * `onDraw` renders the rows with the same text sizes. Touch events only toggle the pressed flag
 * before default handling.
 */
package com.drabevan.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.PlayerModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.TableModel;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.IAmountConverter;

/**
 * Draws a "Location" on which a "Player" may be seated.
 */
@SuppressLint("ViewConstructor")
public class SeatView extends BaseView {

    protected static final float BUTTON_RADIUS = 60;
    /**
     * Circumference of a circle with the adjusted button radius, divided by `BUTTON_RADIUS`, used
     * as both dash and gap length; if `adjustSize` left 60 unchanged this is 2π·60/60 ≈ 6.28.
     */
    protected static final float PATH_INTERVAL = (float) (2 * Math.PI * Utils.adjustSize(BUTTON_RADIUS)) / BUTTON_RADIUS;

    private final TableModel mTableModel;

    protected final SeatModel mSeatModel;
    protected final Context mContext;
    protected final String mSeatNumberString;

    private final IAmountConverter mAmountConverter;

    protected boolean mIsInitialized = false;

    // logic state
    private boolean mIsReserved;

    // animation state
    protected boolean mInButtonState = true;

    // interaction state
    protected boolean mIsButtonPressed = false;

    /**
     * Half the pixel height of the seat number's bounds at name text size.
     */
    private int mSeatNumberOffset;

    /**
     * Band heights measured from one sample string, so the layout height does not change with the
     * text actually shown.
     */
    private int mTopHeight, mBottomHeight;

    // bounds
    protected Rect mButtonTextBounds = new Rect();
    protected Rect mTopRowBounds = new Rect();
    protected Rect mBottomRowBounds = new Rect();

    // paint objects
    protected final PathEffect mButtonPressedPathEffect = new DashPathEffect(new float[]{PATH_INTERVAL, PATH_INTERVAL}, 0);

    private String mTopRowString = "";

    private String mBottomRowString = "";

    protected PlayerModel mPlayerModel;
    /**
     * Name-row text size after any shrinking; `onDraw` reapplies it because `updateState` leaves
     * the paint at the stack size.
     */
    private float mTextSize;

    public SeatView(Context context, IAmountConverter amountConverter, TableModel tableModel, SeatModel seatModel) {
        super(context, seatModel);
        mContext = context;
        mAmountConverter = amountConverter;
        mTableModel = tableModel;
        mSeatModel = seatModel;

        mSeatNumberString = "" + mSeatModel.id;
        setTextPaint(Constants.PLAYER_NAME_TEXT_SIZE);
        mPaint.getTextBounds(mSeatNumberString, 0, mSeatNumberString.length(), mButtonTextBounds);
        mSeatNumberOffset = mButtonTextBounds.height() / 2;
        // Runs before `mTopHeight` and `mBottomHeight` are measured below; only `onMeasure` and
        // `onDraw` read those.
        updateState();

        // The sample mixes symbols, both letter cases and digits, so its bounds span the tallest
        // ascent and deepest descent of the font.
        String heightCheckStr = "!@#$%^&*()|[]{}`~/\\";
        for (char ch = 'a'; ch <= 'z'; ch++) {
            heightCheckStr += ch;
        }
        for (char ch = 'A'; ch <= 'Z'; ch++) {
            heightCheckStr += ch;
        }
        for (char ch = '0'; ch <= '9'; ch++) {
            heightCheckStr += ch;
        }

        Rect rect = new Rect();
        setTextPaint(Constants.PLAYER_NAME_TEXT_SIZE);
        mPaint.getTextBounds(heightCheckStr, 0, heightCheckStr.length(), rect);
        mTopHeight = rect.height();

        setTextPaint(Constants.PLAYER_STACK_TEXT_SIZE);
        mPaint.getTextBounds(heightCheckStr, 0, heightCheckStr.length(), rect);
        mBottomHeight = rect.height();

        mIsInitialized = true;
        updateVisibility();
    }

    public long getSeatId() {
        return mSeatModel.id;
    }

    @Override
    protected synchronized void updateState() {
        updatePositionToCenter(mSeatModel.center);

        mIsReserved = mSeatModel.isReserved;

        mInButtonState = mSeatModel.inButtonState;
        if (mPlayerModel != mSeatModel.player) {
            // Handle player change
            mPlayerModel = mSeatModel.player;
        }
        // Click sounds follow whether the model marks the seat clickable.
        setSoundEffectsEnabled(mSeatModel.isClickable);

        // With no player, the row strings and bounds keep their previous values, which start as
        // empty strings and empty rects.
        if (mPlayerModel != null) {
            mTopRowString = mSeatModel.lastAction != null ? mSeatModel.lastAction : mPlayerModel.name;
            mBottomRowString = mAmountConverter.toFullString(mPlayerModel.stack);

            // Later checks overwrite earlier ones, so the precedence is finish position, then
            // disconnected, then zero stack, then sitting out, then the stack amount; a
            // disconnected player with zero stack shows the disconnected message.
            if (mPlayerModel.isSittingOut) {
                mBottomRowString = mContext.getString(R.string.MESSAGE_SITTING_OUT);
            }

            // A zero stack reads as all-in while the player is still playing, otherwise as busted.
            if (mPlayerModel.stack == 0)
                if (mPlayerModel.isPlaying)
                    mBottomRowString = mContext.getString(R.string.MESSAGE_ALLIN);
                else
                    mBottomRowString = mContext.getString(R.string.MESSAGE_BUSTED);
            if (mPlayerModel.isDisconnected) {
                mBottomRowString = mContext.getString(R.string.MESSAGE_DISCONNECTED);
            }

            if (mPlayerModel.finishPosition > 0) {
                mBottomRowString = mContext.getString(R.string.MESSAGE_FINISHED_POSITION, Utils.getPlaceString(mPlayerModel.finishPosition));
            }

            setTextPaint(mTextSize = Constants.PLAYER_NAME_TEXT_SIZE);
            mPaint.getTextBounds(mTopRowString, 0, mTopRowString.length(), mTopRowBounds);

            float maxWidth;
            // The hero's seat gets a fixed adjusted width of 300; other seats take their
            // position's `maxNameWidth`.
            if (mTableModel.heroSeatModel != null && mTableModel.heroSeatModel == mSeatModel) {
                maxWidth = Utils.adjustSize(300);
            } else {
                maxWidth = mSeatModel.position.maxNameWidth;
            }

            // Shrinks the size in proportion to the overflow: a 200 px name with a 150 px limit
            // gets 0.75 times the base size and is then re-measured.
            if (mTopRowBounds.width() > maxWidth) {
                mTextSize = Constants.PLAYER_NAME_TEXT_SIZE * (maxWidth / mTopRowBounds.width());
                setTextPaint(mTextSize);
                mPaint.getTextBounds(mTopRowString, 0, mTopRowString.length(), mTopRowBounds);
            }

            // Only the size changes here, and the bottom bounds are measured at the stack size.
            mPaint.setTextSize(Constants.PLAYER_STACK_TEXT_SIZE);
            mPaint.getTextBounds(mBottomRowString, 0, mBottomRowString.length(), mBottomRowBounds);
        }
    }

    @Override
    protected void updateVisibility(boolean isVisible) {
        // While in button state the seat shows only if the model marks the button visible;
        // otherwise it follows `isVisible`.
        super.updateVisibility(isVisible && (!mInButtonState || mSeatModel.isButtonVisible));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is the wider row plus 6 px; height uses the fixed band heights plus adjusted
        // spacing, not the current text.
        int width = Math.max(mTopRowBounds.width(), mBottomRowBounds.width()) + 6;
        int height = mTopHeight +
                (int) Utils.adjustSize(Constants.PLAYER_TEXT_SPACING) +
                mBottomHeight;
        updateMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Model alpha and scale are applied on every draw, not in `updateState`.
        setAlpha(mSeatModel.alpha);
        setScaleX(mSeatModel.scaleX);
        setScaleY(mSeatModel.scaleY);

        setTextPaint(mTextSize);
        // The baseline is `height - bottom`, which equals `-top`, so the glyph top lands at y 0,
        // then shifts down by half the band's spare height. For example, with top -30, bottom 8
        // and a band of 44, this gives 30 + 3 = 33.
        canvas.drawText(mTopRowString,
                getMeasuredWidth() / 2f,
                mTopRowBounds.height() - mTopRowBounds.bottom +
                        (mTopHeight - mTopRowBounds.height()) / 2,
                mPaint);

        mPaint.setTextSize(Constants.PLAYER_STACK_TEXT_SIZE);
        // Same `-top` baseline offset, moved below the top band and the spacing, so the glyphs
        // start at the top of the bottom band.
        canvas.drawText(mBottomRowString,
                getMeasuredWidth() / 2f,
                mBottomRowBounds.height() - mBottomRowBounds.bottom +
                        mTopHeight +
                        Utils.adjustSize(Constants.PLAYER_TEXT_SPACING),
                mPaint);

        Utils.drawBoundingBox(this, canvas);
    }

    // tracks the pressed state, then hands the event to the default handling
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent ev) {
        // Down sets the pressed flag, up and cancel clear it, and other actions leave it; every
        // event triggers a redraw before the default click handling.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mIsButtonPressed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsButtonPressed = false;
                break;
        }
        invalidate();
        return super.onTouchEvent(ev);
    }

    @Override
    public String toString() {
        return "Seat " + getSeatId();
    }
}
