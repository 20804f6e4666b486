/*
 * Turns one seat position into a drawn, touchable polygon. The constructor places the view by
 * margins, builds the seat outline from three border segments plus a chevron at the seat center,
 * and turns the outline into a Region for hit tests. A press inside the region on a clickable seat
 * starts a long-press check and, on release, reports a press or long press to the OnPressListener.
 * The view listens to the position model and to its seat.
 */
package com.drabevan.app.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.support.annotation.NonNull;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.SeatPositionModel;
import com.drabevan.app.models.UpdatableModel;

/**
 * This class attempts to manage touch/gestures for a specific area.
 */
@SuppressLint("ViewConstructor")
public class PlaceView extends View implements UpdatableModel.Listener {

    protected static final float BUTTON_RADIUS = 60f;
    private final int mId;
    private final int mWidth;
    private final int mHeight;
    private SeatModel mSeatModel;
    private final SeatPositionModel mPositionModel;
    /**
     * These flags enable anti-aliasing and bitmap filtering.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Path mPath = new Path();
    private final Path mArrowPath = new Path();
    private final CornerPathEffect mCornerPathEffect = new CornerPathEffect(Utils.adjustSize(50f));
    private final Region mRegion;
    private OnPressListener mOnPressListener;

    private CheckForLongPress mPendingCheckForLongPress;
    /**
     * Set when a long press was consumed, so the following ACTION_UP does not also report a press.
     */
    private boolean mHasPerformedLongPress;

    public interface OnPressListener {
        void onPress(final SeatModel seatModel);
        boolean onLongPress(final SeatModel seatModel);
    }


    public PlaceView(Context context, float x, float y, float w, float h, SeatPositionModel model) {
        super(context);

        mPositionModel = model;
        mId = model.id;
        mWidth = (int) w;
        mHeight = (int) h;

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        setLayoutParams(params);

        final float scale = 1f;
        final float averageSide = Utils.adjustSize(120f);
        final float width = averageSide * scale;
        // If Utils.adjustSize(120f) returns 120, the chevron is 120 wide and 80 tall.
        final float height = width / 1.5f;

        // Offsets of the seat center from the view's top-left corner, since paths are drawn in
        // view coordinates.
        final float dx = model.center.x - x;
        final float dy = model.center.y - y;


        // Traces a downward chevron: center, upper right, right middle, bottom tip, left middle,
        // upper left, then back to the center.
        mArrowPath.moveTo(dx, dy);
        mArrowPath.lineTo(dx + width / 2f, dy - height / 2f);
        mArrowPath.lineTo(dx + width / 2f, dy);
        mArrowPath.lineTo(dx, dy + height / 2f);
        mArrowPath.lineTo(dx - width / 2f, dy);
        mArrowPath.lineTo(dx - width / 2f, dy - height / 2f);
        mArrowPath.close();

        // Walks border 1 forward, border 0 forward and border 2 backward, so the three segments
        // join into one closed outline; x and y are subtracted to move it into view coordinates.
        mPath.moveTo(model.border[1].p1.x - x, model.border[1].p1.y - y);
        mPath.lineTo(model.border[1].p2.x - x, model.border[1].p2.y - y);
        mPath.lineTo(model.border[0].p1.x - x, model.border[0].p1.y - y);
        mPath.lineTo(model.border[0].p2.x - x, model.border[0].p2.y - y);
        mPath.lineTo(model.border[2].p2.x - x, model.border[2].p2.y - y);
        mPath.lineTo(model.border[2].p1.x - x, model.border[2].p1.y - y);
        mPath.close();
        final RectF rectF = new RectF();
        mPath.computeBounds(rectF, true);
        mRegion = new Region();
        // The clip is the path's own bounds, so the Region holds exactly the filled outline;
        // onTouchEvent tests event coordinates against it, and those are already relative to the
        // view.
        mRegion.setPath(mPath, new Region((int) rectF.left, (int) rectF.top, (int) rectF.right, (int) rectF.bottom));
        mSeatModel = model.seat;
        mSeatModel.addListener(this);
        model.addListener(this);
    }

    public SeatModel getSeatModel() {
        return mSeatModel;
    }

    @Override
    public boolean callOnClick() {
        if (mSeatModel.isClickable) {
            onClicked();
        }
        // Reports the click as handled even when the seat is not clickable and nothing is sent.
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(mWidth, mHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        mPaint.setPathEffect(mCornerPathEffect);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);

        final Resources res = getResources();

        mPaint.setColor(res.getColor(R.color.COLOR_SEAT_NORMAL));
        // Pressed and reserved colours apply only to an empty seat that is not moving; occupied or
        // moving seats keep the normal colour.
        if (mSeatModel.player == null && ! mPositionModel.isMoving) {
            if (isPressed()) {
                mPaint.setColor(res.getColor(R.color.COLOR_SEAT_PRESSED));
            } else if (mSeatModel.isReserved) {
                mPaint.setColor(res.getColor(R.color.COLOR_SEAT_RESERVED));
            }
        }

        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawPath(mPath, mPaint);

        if (! mSeatModel.isReserved) {
            if (mSeatModel.player == null && ! mPositionModel.isMoving && mSeatModel.isClickable) {
                mPaint.setColor(res.getColor(R.color.COLOR_SEAT_ARROW_NORMAL));
                if (isPressed()) {
                    mPaint.setColor(res.getColor(R.color.COLOR_SEAT_ARROW_PRESSED));
                }
                // The corner effect is cleared so the chevron keeps sharp points; the next onDraw
                // sets it again.
                mPaint.setPathEffect(null);
                canvas.drawPath(mArrowPath, mPaint);
            }
        }
        Utils.drawBoundingBox(this, canvas);
    }

    @Override
    protected void dispatchSetPressed(boolean pressed) {
        postInvalidate();
    }

    private void onClicked() {
        if (mOnPressListener != null) {
            mOnPressListener.onPress(mSeatModel);
        }
    }

    private boolean onLongClicked() {
        return (mOnPressListener != null) && mOnPressListener.onLongPress(mSeatModel);
    }


    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        final boolean contains = mRegion.contains((int) event.getX(), (int) event.getY());
        Utils.logWarning("[" + mId + "] PlaceView.onTouchEvent(" + contains + " " + event.toString() + ")");
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning false on a down outside the outline or on a seat that can't be clicked
                // lets the gesture go to other views, and this view gets no more events from it.
                if (contains && mPositionModel.seat.isClickable) {
                    checkForLongPress();
                    setPressed(true);
                } else {
                    return false;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A click needs the press to have lasted through every move, the finger to lift
                // inside the outline, and no long press to have fired.
                if (isPressed() && contains && mHasPerformedLongPress == false) {
                    onClicked();
                }
                // falls through
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                break;
            case MotionEvent.ACTION_MOVE:
                // Leaving the outline ends the press; moving back in does not restore it, and the
                // pending long-press check then finds the view unpressed.
                if (!contains && isPressed()) {
                    setPressed(false);
                }
                break;
        }
        return true;
    }

    private void checkForLongPress() {
        mHasPerformedLongPress = false;
        if (mPendingCheckForLongPress == null) {
            mPendingCheckForLongPress = new CheckForLongPress();
        }
        mPendingCheckForLongPress.rememberWindowAttachCount();
        // A check still pending from an earlier press is removed, so only this press's runs;
        // run() checks isPressed for a release.
        removeCallbacks(mPendingCheckForLongPress);
        postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout());
    }

    @Override
    public void onUpdated() {
        // When the position model gets a new seat object, the listener moves from the old seat to
        // the new one.
        if (mSeatModel != mPositionModel.seat) {
            mSeatModel.removeListener(this);
            mSeatModel = mPositionModel.seat;
            mSeatModel.addListener(this);
        }
        postInvalidate();
    }

    public void setOnPressListener(final OnPressListener onPressListener) {
        mOnPressListener = onPressListener;
    }

    private final class CheckForLongPress implements Runnable {
        private int mOriginalWindowAttachCount;

        @Override
        public void run() {
            // Fires only if the press is still held, the view still has a parent, and it has not
            // been detached and reattached since the press began.
            if (isPressed() && getParent() != null
                    && mOriginalWindowAttachCount == getWindowAttachCount()) {
                // The listener's return value decides whether the press is consumed; if so, the
                // click on release is suppressed and haptic feedback plays.
                if (onLongClicked()) {
                    mHasPerformedLongPress = true;
                    performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            }
        }

        public void rememberWindowAttachCount() {
            mOriginalWindowAttachCount = getWindowAttachCount();
        }
    }

}
