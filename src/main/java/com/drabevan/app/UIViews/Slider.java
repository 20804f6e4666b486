/*
 * A SeekBar that can be drawn vertically and that steps its progress when pressed or held off the
 * thumb. Dragging the thumb sets progress directly. Pressing beside it posts a runnable that
 * repeats on the view's queue, with step size and delay taken from GameConstants tables as the
 * repeats add up. Custom drawable states mark the unused, incrementing and decrementing modes.
 * Progress set through setSliderProgress and step clicks reach the OnIncrementListener. Touch
 * handling, the runnable and the progress setters synchronize on this instance.
 */
package com.drabevan.app.UIViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.drabevan.app.R;
import com.drabevan.app.util.GameConstants;

public class Slider extends SeekBar {
    /**
     * Custom drawable states; onCreateDrawableState reserves room for them.
     */
    private static final int[] UNUSED_STATE_SET = {R.attr.state_unused};
    private static final int[] INCREMENTING_STATE_SET = {R.attr.state_incrementing};
    private static final int[] DECREMENTING_STATE_SET = {R.attr.state_decrementing};
    private boolean isDragging;
    private boolean mIsUnused = false;
    private boolean mIsIncrementing = false;
    private boolean mIsDecrementing = false;
    private boolean mIsVertical;
    /**
     * True when no repeat chain is running; a move then starts one again.
     */
    boolean mIsIncrementStopped = true;
    /**
     * Delay in milliseconds before the next repeat.
     */
    long mCurrentSpeed;
    /**
     * Cleared on release so the chain ends at its next run.
     */
    boolean mIncrement;
    private OnIncrementListener mOnIncrementListener;
    /**
     * Side of the thumb the press began on; repeats continue only while the finger stays on that
     * side.
     */
    boolean mIsUp;
    /**
     * Set once a repeat has stepped, so the release adds no further step.
     */
    boolean mIgnoreUp;
    /**
     * Amount each repeat adds or removes.
     */
    int mCurrentIncrement;
    /**
     * Last touch position, with y counted from the bottom.
     */
    int mCurrentPosX;
    int mCurrentPosY;


    public void setOnIncrementListener(OnIncrementListener listener) {
        mOnIncrementListener = listener;
    }

    public Slider(Context context) {
        super(context);
    }

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomAttrs(context, attrs);
    }

    public Slider(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomAttrs(context, attrs);
    }

    public boolean isDecrementing() {
        return mIsDecrementing;
    }
    public void setDecrementing(boolean isDecrementing) {
        mIsDecrementing = isDecrementing;
        refreshDrawableState();
        invalidate();
    }

    public boolean isIncrementing() {
        return mIsIncrementing;
    }
    public void setIncrementing(boolean isIncrementing) {
        mIsIncrementing = isIncrementing;
        refreshDrawableState();
        invalidate();
    }

    public boolean isUnused() {
        return mIsUnused;
    }
    public void setUnused(boolean isUnused) {
        mIsUnused = isUnused;
        refreshDrawableState();
        invalidate();
    }

    private void setCustomAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Slider);
        try {
            // Any positive value makes the slider vertical.
            mIsVertical = a.getInt(R.styleable.Slider_sliderOrientation,0) > 0;
        } finally {
            a.recycle();
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Three extra slots are reserved for the custom states, of which at most two are merged.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 3);
        if (isUnused()) {
            mergeDrawableStates(drawableState, UNUSED_STATE_SET);
        } else {
            if (isIncrementing()) {
                mergeDrawableStates(drawableState, INCREMENTING_STATE_SET);
            }
            if (isDecrementing()) {
                mergeDrawableStates(drawableState, DECREMENTING_STATE_SET);
            }
        }
        return drawableState;
    }

    /**
     * @deprecated Call setSliderProgress() instead, which also notifies the
     * OnIncrementListener.
     */
    @Override
    @Deprecated
    synchronized public void setProgress(int progress) {
        super.setProgress(progress);
    }

    synchronized public void setSliderProgress(int progress) {
        setSliderProgress(progress, false);
    }

    /**
     * Runs the size handling again with the current size, which swaps the axes when vertical, so
     * the SeekBar lays out for the new value before the listener is told.
     */
    synchronized protected void setSliderProgress(int progress, boolean fromTouch) {
        super.setProgress(progress);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
        if (mOnIncrementListener != null) {
            mOnIncrementListener.onProgressChanged(progress, fromTouch);
        }
    }

    /**
     * When vertical, the thumb's bounds are in the rotated drawing space, so x and y are swapped
     * before the test.
     */
    private boolean isWithinThumb(int x, int y) {
        if (mIsVertical) {
            return getThumb().getBounds().contains(y, x);
        }
        return getThumb().getBounds().contains(x, y);
    }

    // Tells when user is clicking ahead of thumb
    private boolean isUpOfThumb(int x, int y) {
        // Compares the touch with the thumb's centre: right 60 and width 20 give centre 50, so x =
        // 55 is ahead.
        boolean isAboveRightEdge = false;
        if (mIsVertical) {
            isAboveRightEdge =
                (getThumb().getBounds().right - (getThumb().getBounds().width() / 2) < y);
        } else {
            isAboveRightEdge =
                (getThumb().getBounds().right - (getThumb().getBounds().width() / 2) < x);
        }
        return isAboveRightEdge;
    }

    private void onClick(boolean isUp) {
        onClick(isUp, 1);
    }

    /**
     * Progress is clamped to 0..max, and the listener's onClick still fires at either bound; an
     * unused slider ignores steps.
     */
    private void onClick(boolean isUp, int increment) {
        if (isUnused()) {
            return;
        }
        if (isUp) {
            setSliderProgress(Math.min(getMax(), getProgress() + increment));
        } else {
            setSliderProgress(Math.max(0, getProgress() - increment));
        }
        if (mOnIncrementListener != null) {
            mOnIncrementListener.onClick(isUp);
        }
    }

    int mNumberOfIncrements;
    /**
     * Each run steps once and posts itself again while the press is held on the same side.
     * Otherwise it marks the chain stopped so a later move can restart it.
     */
    Runnable mIncrementRunnable = new Runnable() {
        @Override public void run() {
            synchronized (Slider.this) {
                if (mIncrement && isUpOfThumb(mCurrentPosX, mCurrentPosY) == mIsUp) {
                    // An auto increment happened, so releasing must not click again
                    mIgnoreUp = true;
                    onClick(mIsUp, mCurrentIncrement);
                    incrementAutoIncrementCount();
                    postDelayed(mIncrementRunnable, mCurrentSpeed);
                } else {
                    mIsIncrementStopped = true;
                }
            }
        }
    };

    /**
     * After every INCREMENT_SPEED_PER_CLICKS repeats the delay moves to the next SPEED_STEPS
     * entry, and after every INCREMENT_STEP_PER_CLICKS repeats the step size moves to the next
     * INCREMENT_STEPS entry. Both stop at the last entry, since the index is the repeat count
     * divided by the interval, capped.
     */
    private void incrementAutoIncrementCount() {
        mNumberOfIncrements++;
        if (mNumberOfIncrements % GameConstants.INCREMENT_SPEED_PER_CLICKS == 0) {
            mCurrentSpeed = GameConstants.SPEED_STEPS[
                    Math.min(
                            GameConstants.SPEED_STEPS.length - 1,
                            mNumberOfIncrements / GameConstants.INCREMENT_SPEED_PER_CLICKS
                    )
                    ];
        }
        if (mNumberOfIncrements % GameConstants.INCREMENT_STEP_PER_CLICKS == 0) {
            mCurrentIncrement = GameConstants.INCREMENT_STEPS[
                    Math.min(
                            GameConstants.INCREMENT_STEPS.length - 1,
                            mNumberOfIncrements / GameConstants.INCREMENT_STEP_PER_CLICKS
                    )
                    ];
        }
    }

    /**
     * Each new press starts from the first table entries.
     */
    private void clearAutoIncrementFlags() {
        mNumberOfIncrements = 0;
        mCurrentIncrement = GameConstants.INCREMENT_STEPS[0];
        mCurrentSpeed = GameConstants.SPEED_STEPS[0];
        mIsIncrementStopped = false;
        mIgnoreUp = false;
    }

    /**
     * The first step waits one delay, so a quick tap is handled by the release instead.
     */
    private void startAutoIncrement() {
        mIsIncrementStopped = false;
        mIncrement = true;
        // A repeat still pending from an earlier press is dropped, so only one chain runs.
        removeCallbacks(mIncrementRunnable);
        postDelayed(mIncrementRunnable, mCurrentSpeed);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getThumb() == null) {
            return super.onTouchEvent(event);
        }
        int posX = (int) event.getX();
        // Y is flipped to count from the bottom, so higher touches mean larger values in vertical
        // mode.
        int posY = getHeight() - (int) event.getY();

        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A press on the thumb starts a drag; anywhere else starts a hold to step.
            if (isWithinThumb(posX, posY)) {
                isDragging = true;
            } else {
                mIsUp = isUpOfThumb(posX, posY);
                mCurrentPosX = posX;
                mCurrentPosY = posY;
                if (mIsUp) {
                    setIncrementing(true);
                } else {
                    setDecrementing(true);
                }
                clearAutoIncrementFlags();
                startAutoIncrement();
            }
            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_UP:
            if (!isDragging) {
                setIncrementing(false);
                setDecrementing(false);
                synchronized (this) {
                    mIncrement = false;
                    // A tap released before any repeat step gives exactly one step; a cancelled
                    // touch gives none.
                    if (!mIgnoreUp && event.getAction() == MotionEvent.ACTION_UP) {
                        onClick(isUpOfThumb(posX, posY));
                    }
                }
            }
            isDragging = false;
            break;
        case MotionEvent.ACTION_MOVE:
            // Keeps a parent such as a scroller or pager from taking over the gesture.
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            if (!isDragging) {
                synchronized (this) {
                    mCurrentPosX = posX;
                    mCurrentPosY = posY;
                    if (mIsIncrementStopped) {
                        startAutoIncrement();
                    }
                }
            } else {
                // Progress is proportional to the height from the bottom: height 400, posY 100 and
                // max 50 give 12.
                if (mIsVertical) {
                    float ratio = (float) posY / getHeight();
                    int progress = (int) (getMax() * ratio);
                    setSliderProgress(Math.max(Math.min(getMax(), progress), 0), true);
                } else {
                    // A horizontal drag is left to SeekBar's own handling.
                    return super.onTouchEvent(event);
                }
            }
            break;
        default:
            return super.onTouchEvent(event);
        }
        return true;
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mIsVertical) {
            // Swapped so the SeekBar lays out along the view's height.
            super.onSizeChanged(h, w, oldh, oldw);
        } else {
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    synchronized
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!mIsVertical) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Measured with the specs swapped, then the result is swapped back to the view's real
            // orientation.
            super.onMeasure(heightMeasureSpec, widthMeasureSpec);
            setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
        }
    }

    @Override protected void onDraw(Canvas c) {
        if (mIsVertical) {
            // Rotating by -90° and shifting by the height draws the horizontal SeekBar bottom to
            // top within the view.
            c.rotate(-90);
            c.translate(-getHeight(), 0);
        }

        super.onDraw(c);
    }

    public interface OnIncrementListener {
        public void onClick(boolean isUp);
        public void onProgressChanged(int progress, boolean fromTouch);
    }

}
