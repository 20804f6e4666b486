/*
 * Turns touches on a ListView into a horizontal swipe on one row: the row's front view slides left
 * and its back view is uncovered by widening its clip bounds from the right edge. On release, the
 * row either animates open, with the back view fully shown, or closed. Only the row in mView is
 * tracked. Touching another row, a scroll starting, or the row being deleted closes or resets it.
 * onTouch, the scroll listener from createOnScrollListener and the animator callbacks share mView,
 * mAnimator and the swipe flags, and synchronize on this instance. A swipeable row needs frontView
 * and backView children and a SessionHolder tag, and cannot hold the current session.
 */
package com.drabevan.app.UIViews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.Property;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.graphics.RectEvaluator;
import com.drabevan.app.history.History;
import com.drabevan.app.history.SessionHolder;
import com.drabevan.app.history.SessionLog;

/**
 * ListView.OnTouchListener that causes list item to slide to the left and
 * then reveal the view behind it.
 */
public class RemovableItemListViewOnTouchListener implements View.OnTouchListener {
    /**
     * Duration in milliseconds of a full-width slide; shorter slides get a proportional share of
     * it.
     */
    public static final int ITEM_ANIMATION_DURATION = 300;
    /**
     * Scratch rectangle reused by the hit test and by clipping, so no Rect is allocated per event;
     * its contents only hold during one call.
     */
    Rect mRect = new Rect();
    /**
     * Minimum horizontal speed, in pixels per second as computeCurrentVelocity(1000) reports it,
     * for a move to start a swipe; 60 units converted for the display.
     */
    private final float mVelocityThreshold;
    private boolean mScrolling;
    private boolean mHasMoved;
    /**
     * True while a close animation runs; it stops duplicate closes and makes move and release
     * events be ignored.
     */
    private boolean mIsClosing;
    /**
     * Set once a move passes the swipe test and kept until release.
     */
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;
    /**
     * X the drag is measured from; when an already open row is grabbed, it is shifted by the front
     * view's translation so the row does not jump.
     */
    private float mStartX;
    /**
     * Row that is open, opening or closing; null when no row is swiped.
     */
    private View mView;

    /**
     * Running open or close animation, or null.
     */
    private Animator mAnimator;

    public RemovableItemListViewOnTouchListener(Context context) {
        super();
        mVelocityThreshold = Utils.convertUnitsToPixels(context.getResources()
                .getDisplayMetrics(), 60);
    }

    /**
     * Converts the touch from list coordinates to window coordinates, then compares it with each
     * child's visible rect, also in window coordinates; e.g. a list at window (0, 200) touched at
     * (10, 50) tests point (10, 250). Returns the first child that contains it, or null.
     */
    View getChildView(ListView listView, int x, int y) {
        int[] listViewCoords = new int[2];
        listView.getLocationInWindow(listViewCoords);
        int screenX = x + listViewCoords[0];
        int screenY = y + listViewCoords[1];

        // Find the child view that was touched (perform a hit test)
        for (int i = 0; i < listView.getChildCount(); i++) {
            View child = listView.getChildAt(i);
            if (child != null) {
                child.getLocalVisibleRect(mRect);
                child.getLocationInWindow(listViewCoords);
                mRect.offset(listViewCoords[0], listViewCoords[1]);
                if (mRect.contains(screenX, screenY)) {
                    return child;
                }
            }
        }

        return null;
    }

    /**
     * Puts a removed row back to its rest state so a recycled view does not keep a shifted front
     * or a visible back; it acts only on the tracked row.
     */
    synchronized public void viewDeleted(View view) {
        if (mView != null && mView == view) {
            stopAnimation();

            View frontView = view.findViewById(R.id.frontView);
            ClipEnabledFrameLayout backView = (ClipEnabledFrameLayout) view.findViewById(R.id.backView);
            frontView.setTranslationX(0);
            backView.setVisibility(View.GONE);
            backView.setClipBounds(null);
            mView = null;
        }
    }

    /**
     * Slides the front view back to 0 while the back view's clip left edge grows to its width,
     * then releases the row. The duration scales with the distance left: back width 200 and front
     * at -100 give 300 × 0.5 = 150 ms.
     */
    synchronized private void animateToClosed() {
        if (mIsClosing) {
            // Duplicate caller.
            return;
        }
        stopAnimation();

        View frontView = mView.findViewById(R.id.frontView);
        ClipEnabledFrameLayout backView = (ClipEnabledFrameLayout) mView.findViewById(R.id.backView);
        final float distanceToAnimate = Math.abs(frontView.getTranslationX());
        final long duration = (long) (ITEM_ANIMATION_DURATION
                * Math.min(1, distanceToAnimate / backView.getWidth()));


        // Animate until the view is hidden again.
        mIsClosing = true;
        // A row closed before any move has no clip yet, so the animation starts from the fully
        // visible rect.
        Rect startRect = backView.getClipBounds();
        if (startRect == null) {
            startRect = new Rect();
            backView.getLocalVisibleRect(startRect);
            backView.setClipBounds(startRect);
        }
        Rect endRect = new Rect(startRect);
        endRect.left = backView.getWidth();

        mAnimator =
            Utils.createAnimation(
                duration,
                ObjectAnimator.ofFloat(frontView,
                        "translationX", 0),
                ObjectAnimator.ofObject(backView, new ClipBoundsProperty(),
                        new RectEvaluator(), startRect, endRect)
            );
        // Only a natural end hides the back view and clears the row. A cancelled close leaves
        // cleanup to stopAnimation, which already resets mIsClosing.
        mAnimator.addListener(
            new AnimatorListenerAdapter() {
                public boolean mCancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!mCancelled) {
                        synchronized (RemovableItemListViewOnTouchListener.this) {
                            if (mAnimator != null) {
                                backView.setVisibility(View.GONE);
                            }
                            mAnimator = null;
                            mView = null;
                            mIsClosing = false;
                        }
                    }
                }
            }
        );
        mAnimator.start();
    }

    /**
     * Slides the front view to minus the back width and moves the clip's left edge to 0, fully
     * showing the back view; mView stays set so the row remains open. With width 200 and the front
     * at -50, the distance is 150, giving 225 ms.
     */
    synchronized private void animateToOpen() {
        stopAnimation();
        View frontView = mView.findViewById(R.id.frontView);
        ClipEnabledFrameLayout backView = (ClipEnabledFrameLayout) mView.findViewById(R.id.backView);
        final float distanceToAnimate = Math.abs(frontView.getTranslationX() + backView.getWidth());
        final long duration = (long) (ITEM_ANIMATION_DURATION
                * Math.min(1, distanceToAnimate / backView.getWidth()));

        // With no clip yet, the animation starts from an empty strip at the right edge.
        Rect startRect = backView.getClipBounds();
        if (startRect == null) {
            startRect = new Rect();
            backView.getLocalVisibleRect(startRect);
            startRect.left = backView.getWidth();
            backView.setClipBounds(startRect);
        }
        Rect endRect = new Rect(startRect);
        endRect.left = 0;

        mAnimator =
                Utils.createAnimation(
                        duration,
                        ObjectAnimator.ofFloat(frontView,
                                "translationX", -backView.getWidth()),
                        ObjectAnimator.ofObject(backView, new ClipBoundsProperty(),
                                new RectEvaluator(), startRect, endRect)
                );
        mAnimator.addListener(
                new AnimatorListenerAdapter() {
                    public boolean mCancelled;

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        mCancelled = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!mCancelled) {
                            synchronized (RemovableItemListViewOnTouchListener.this) {
                                mAnimator = null;
                            }
                        }
                    }
                }
        );
        mAnimator.start();
    }

    /**
     * Cancelling fires the listener's onAnimationCancel, so its end cleanup is skipped; mIsClosing
     * is cleared here instead.
     */
    private synchronized void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mIsClosing = false;
        }
        mAnimator = null;
    }

    /**
     * Returning true consumes the event; false lets the ListView scroll and click as usual. Any
     * exception is logged and the event is passed on as false.
     */
    @Override
    synchronized public boolean onTouch(View v, MotionEvent event) {
        try {
            ListView listView = (ListView) v;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    View newTouchedView = getChildView(listView, (int) event.getX(), (int) event.getY());
                    // Empty space below the rows hits no row.
                    SessionHolder sessionHolder = (newTouchedView != null) ? (SessionHolder) newTouchedView.getTag() : null;
                    SessionLog newTouchedItem = null;
                    if (sessionHolder != null) {
                        newTouchedItem = sessionHolder.getSessionLog();
                    }
                    // A touch on another row while one is open only closes the open row and is
                    // consumed.
                    if (mView != null && mView != newTouchedView) {
                        animateToClosed();
                        return true;
                    }
                    if (newTouchedItem == null) {
                        // A touch on empty space is left to the list.
                        return newTouchedView != null;
                    }
                    // Prevent touching unswipeable item
                    if (newTouchedView.findViewById(R.id.frontView) == null
                            || newTouchedView.findViewById(R.id.backView) == null
                            || newTouchedItem == History.instance.getCurrentSession()
                            ) {
                        // Consumed so an unswipeable row gets neither a swipe nor a click.
                        return true;
                    }
                    // Regrabbing the open row: a touch at x = 300 with the front at -120 sets
                    // mStartX to 420, so the next move again gives deltaX -120.
                    if (mView == newTouchedView) {
                        mStartX = event.getX() - mView.findViewById(R.id.frontView).getTranslationX();
                        stopAnimation();
                    } else {
                        mStartX = event.getX();
                        mView = newTouchedView;
                    }
                    // One tracker is kept from a swipe to the next; it is recycled on a release
                    // without a swipe.
                    if (mVelocityTracker == null) {
                        mVelocityTracker = VelocityTracker.obtain();
                    }
                    mVelocityTracker.clear();
                    mVelocityTracker.addMovement(event);

                    // Returned as false so the ListView still receives the down for its press and
                    // scroll handling.
                    return false;
                }

                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // A release during a close is consumed and changes nothing.
                    if (mIsClosing) {
                        return true;
                    }

                    if (mScrolling || mView == null) {
                        return false;
                    }

                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = mVelocityTracker.getXVelocity();

                    listView.setEnabled(true);

                    if (mView != null) {
                        // A release without a swipe closes the row. A rightward velocity above 10
                        // px/s also closes it. Anything else, such as -400, opens it.
                        if (!mHasMoved) {
                            animateToClosed();
                        } else if (velocityX > 10) {
                            animateToClosed();
                        } else {
                            animateToOpen();
                        }
                    }
                    mHasMoved = false;

                    // After a swipe, the release is consumed so the ListView does not click the
                    // row, and the tracker is kept for the next touch.
                    if (mSwiping) {
                        mSwiping = false;
                        return true;
                    } else {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }

                    return false;
                }

                case MotionEvent.ACTION_MOVE: {
                    if (mScrolling || mIsClosing || mView == null) {
                        return false;
                    }

                    mVelocityTracker.addMovement(event);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocityX = Math.abs(mVelocityTracker.getXVelocity());
                    float velocityY = Math.abs(mVelocityTracker.getYVelocity());
                    // Only leftward drags count: rightward deltas become 0 and the leftward reach
                    // is capped at 1.5 × back width, so width 200 and a drag of -400 give -300.
                    float deltaX = event.getX() - mStartX;
                    if (deltaX > 0) {
                        deltaX = 0;
                    }

                    ClipEnabledFrameLayout backView = (ClipEnabledFrameLayout) mView.findViewById(R.id.backView);
                    deltaX = Math.max(deltaX, -backView.getWidth() * 1.5f);

                    // A swipe starts only on a leftward drag whose horizontal speed passes the
                    // threshold and exceeds the vertical speed.
                    if (!mSwiping && deltaX < 0 && velocityX > mVelocityThreshold && velocityX > velocityY
                            ) {
                        mSwiping = true;
                        backView.setVisibility(View.VISIBLE);
                        // The back view is made at least as tall as the front so it covers the
                        // row.
                        backView.setMinimumHeight(mView.findViewById(R.id.frontView).getHeight());

                        // Cancel ListView's touch (un-highlighting the item)
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        // A copy of the event, turned into a cancel with the same pointer index,
                        // makes the ListView drop its pressed state.
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
                                (MotionEventCompat.getActionIndex(event)
                                        << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
                        listView.onTouchEvent(cancelEvent);
                        cancelEvent.recycle();

                        // Stops the ListView from taking the gesture over as a scroll while the
                        // row is being swiped.
                        listView.requestDisallowInterceptTouchEvent(true);
                    }
                    if (mSwiping) {
                        mHasMoved = true;
                        if (mView != null) {
                            mView.findViewById(R.id.frontView).setTranslationX(deltaX);
                            setBackViewClipping(backView, deltaX);
                        }
                        return true;
                    }
                    return false;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Utils.logException("Exception when handling removable item listview:", e);
        }

        return false;
    }

    /**
     * The clip's left edge is width minus the swiped distance, so only the strip uncovered by the
     * front shows; width 200 and deltaX -50 give left 150, and any distance past 200 gives 0.
     */
    private void setBackViewClipping(ClipEnabledFrameLayout backView, float deltaX) {
        backView.getLocalVisibleRect(mRect);
        Rect clipBounds = new Rect(mRect);
        clipBounds.left = (int) Math.max(0, backView.getWidth() - Math.abs(deltaX));
        backView.setClipBounds(clipBounds);
    }

    /**
     * Must be set on the same ListView for a scroll to close an open row.
     */
    public AbsListView.OnScrollListener createOnScrollListener(){
        return new AbsListView.OnScrollListener() {
            /**
             * Sets the mScrolling member variable so we don't attempt to delete or animate anything
             * while the user is scrolling.
             */
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mScrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
                if (mScrolling && mView != null) {
                    // mView is cleared at once so later touches ignore the closing row before its
                    // animation ends.
                    animateToClosed();
                    mView = null;
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        };
    }

    /**
     * Lets ObjectAnimator drive ClipEnabledFrameLayout's clip bounds, with RectEvaluator
     * interpolating between the two rects.
     */
    class ClipBoundsProperty extends Property<ClipEnabledFrameLayout, Rect> {
        public ClipBoundsProperty() {
            super(Rect.class, "clipBounds");
        }

        @Override
        public Rect get(ClipEnabledFrameLayout view) {
            return view.getClipBounds();
        }

        @Override
        public void set(ClipEnabledFrameLayout view, Rect rect) {
            view.setClipBounds(rect);
        }
    }
}
