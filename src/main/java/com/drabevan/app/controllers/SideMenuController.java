/*
 * Drives a side menu that slides in from the left over a card table, either by swipe or by call. A
 * touch listener on the main content starts a drag near the left edge, and a listener on the
 * content cover drags or taps the open menu closed. Both drive setPosition, which derives scale,
 * translation and alpha for the menu, blinds views and table from one menu offset. finish animates
 * that offset to 0 or to the measured menu width. start, and the end listener in finish, switch
 * which views are visible and hide or show the hero cards.
 */
package com.drabevan.app.controllers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.Property;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;

import com.drabevan.app.R;
import com.drabevan.app.models.CardModel;

public class SideMenuController {

    private static final float MENU_SCALE = 3.0f;
    private static final float ALPHA_FACTOR = 5.0f;
    /**
     * Extra pixels the table shrinks by when the menu is fully open, on top of the menu offset.
     * setPosition scales it by openFraction.
     */
    private static final float TABLE_MARGIN = 10.0f;

    protected final View mMenuView;
    protected final View mNextBlindsView;
    protected final View mBlindsView;
    protected final View mContentCover;
    protected final View mContentView;
    protected final View mToolbarView;
    protected final View mOptionsView;
    protected final CardModel[] mHeroCards;

    /**
     * Touch-down limits from dimension resources: a drag can start only left of mSideMenuThreshold
     * and below mSideMenuTopThreshold.
     */
    private final float mSideMenuThreshold;
    private final float mSideMenuTopThreshold;
    private final float mToolbarHeight;

    /**
     * Distance a press must travel before it counts as a swipe.
     */
    private final float mTouchSlop;

    /**
     * Upper bound for measuring the menu, and the base width for scaling the table.
     */
    protected final int mTableWidth;
    private final Context mContext;

    /**
     * Current menu offset in pixels: 0 is closed, mMenuWidth is open, and values up to 1.1 times
     * the width are overdrag.
     */
    protected float mMenuPosition;
    /**
     * Refreshed by updateMenuWidth at each start and finish.
     */
    protected float mMenuWidth;
    private Animator mAnimation;
    /**
     * mIsVisible turns true only when an opening animation ends, and start clears it. mIsAnimating
     * is true from finish until that animation's end listener runs.
     */
    private boolean mIsVisible, mIsAnimating;
    protected boolean mIsActive = true;

    private final MainTouchListener mMainTouchListener;
    private final HideTouchListener mHideTouchListener;

    /**
     * Reads the thresholds and toolbar height from resources and attaches the two touch listeners.
     * This replaces any touch listener already set on mainContentView or contentCover.
     */
    public SideMenuController(
            Context context,
            int tableWidth,
            View mainContentView,
            View sideMenuView,
            View nextBlindsView,
            View blindList,
            View contentView,
            View contentCover,
            View optionsView,
            View toolbar,
            CardModel[] heroCards) {
        mContext = context;
        mTableWidth = tableWidth;
        mMenuView = sideMenuView;
        mNextBlindsView = nextBlindsView;
        mBlindsView = blindList;
        mContentView = contentView;
        mContentCover = contentCover;
        mOptionsView = optionsView;
        mToolbarView = toolbar;
        mHeroCards = heroCards;

        ViewConfiguration configuration = ViewConfiguration.get(context);

        mToolbarHeight = context.getResources().getDimensionPixelOffset(R.dimen.toolbar_height);

        mSideMenuThreshold = context.getResources().getDimensionPixelOffset(R.dimen.side_menu_threshold);
        mSideMenuTopThreshold = context.getResources().getDimensionPixelOffset(R.dimen.side_menu_top_threshold);

        mTouchSlop = configuration.getScaledTouchSlop();

        mMainTouchListener = new MainTouchListener();
        mainContentView.setOnTouchListener(mMainTouchListener);

        mHideTouchListener = new HideTouchListener();
        mContentCover.setOnTouchListener(mHideTouchListener);
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Deactivating resets both listeners' gesture flags, so a drag in progress no longer moves or
     * settles the menu. Its remaining events are still consumed until up or cancel releases the
     * tracker. A running animation is left going.
     */
    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
        if (!mIsActive) {
            mMainTouchListener.cancel();
            mHideTouchListener.cancel();
        }
    }

    public boolean isAnimating() {
        return mIsAnimating;
    }

    public boolean isVisible() {
        return mIsVisible;
    }

    /**
     * start(0) switches the views to menu mode, placing the menu at 0 if it was closed. A velocity
     * of 1 always targets the full width because it exceeds 0.5.
     */
    public void show() {
        if (mIsActive) {
            start(0);
            finish(mMenuPosition, 1.0f);
        }
    }

    /**
     * A velocity of -1 always targets 0, so the menu closes whatever its current offset.
     */
    public void hide() {
        if (mIsActive)
            finish(mMenuPosition, -1.0f);
    }

    /**
     * A velocity of -5 closes five times faster than hide: from a width of 300 the duration is 60
     * ms, if that is under the resource cap. The runnable runs only if this close animation ends
     * without being cancelled. That is why the flag is needed: Animator also calls onAnimationEnd
     * after onAnimationCancel.
     */
    public void hideWithAction(final Runnable runnable) {
        if (!mIsActive) {
            runnable.run();
        } else {
            finish(mMenuPosition, -5.0f);

            mAnimation.addListener(new AnimatorListenerAdapter() {
                public boolean mCancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!mCancelled) {
                        runnable.run();
                    }
                }
            });
        }
    }

    /**
     * Cancels any running animation and remeasures the menu. It places the menu at position only
     * if the menu was not already open, so an open menu keeps its offset. mIsVisible stays false
     * until a finish animation sets it again.
     */
    private void start(float position) {
        if (!mIsActive)
            return;

        stopAnimation();
        updateMenuWidth();

        if (!mIsVisible)
            setPosition(position);

        mIsVisible = false;

        mMenuView.setVisibility(View.VISIBLE);
        mNextBlindsView.setVisibility(View.VISIBLE);
        mBlindsView.setVisibility(View.VISIBLE);

        mContentCover.setVisibility(View.VISIBLE);

        mOptionsView.setVisibility(View.GONE);
        mToolbarView.setVisibility(View.GONE);

        for (CardModel cardModel : mHeroCards)
            cardModel.setHidden(true);
    }

    /**
     * Measures the menu at most the table width wide, with unbounded height. setPosition divides
     * by mMenuWidth, so this runs in start and finish before any offset is applied.
     */
    private void updateMenuWidth() {
        int widthSpec = View.MeasureSpec.makeMeasureSpec(mTableWidth, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        mMenuView.measure(widthSpec, heightSpec);
        mMenuWidth = mMenuView.getMeasuredWidth();
    }

    /**
     * Lets ObjectAnimator drive mMenuPosition through setPosition, so each animation frame
     * reapplies the clamp and all view transforms. The object argument is ignored in favour of the
     * enclosing controller.
     */
    private Property<SideMenuController, Float> mPositionProperty =
            new Property<SideMenuController, Float>(Float.class, "position") {

        @Override
        public void set(SideMenuController object, Float value) {
            SideMenuController.this.setPosition(value);
        }

        @Override
        public Float get(SideMenuController object) {
            return SideMenuController.this.mMenuPosition;
        }
        
    };

    /**
     * Position is clamped to 0 to 1.1 times the menu width, allowing a slight overdrag;
     * openFraction is 0 closed and 1 fully open.
     */
    private void setPosition(float position) {

        mMenuPosition = Math.min(Math.max(position, 0), mMenuWidth * 1.1f);

        float openFraction = mMenuPosition / mMenuWidth;

        // behindShift stays 1 until the menu is fully open, then falls to 0.9 at the 1.1 overdrag
        // limit.
        float behindShift = 1 - Math.max(0, openFraction - 1);
        // At openFraction 0 the factor is 3 (MENU_SCALE), at 1 it is 1; beyond 1 behindShift
        // drops below 1, so overdrag shrinks the menu a little further. Example: width 200,
        // position 100 gives factor 2.
        float menuFactor = 1.0f * behindShift + 2.0f * (1 - openFraction);

        float scaledMenuWidth = mMenuWidth * menuFactor;

        float scaledMenuBlindsViewHeight = 120.f * menuFactor;

        // The first term compensates for scaling about the view's centre, and the min term slides
        // the menu left by however far it is from fully open. Example: width 200, position 100
        // gives factor 2 and a scaled width of 400, so x = -100 + -100 = -200.
        float x = (mMenuWidth - scaledMenuWidth) / 2.f + Math.min(mMenuPosition - mMenuWidth, 0);
        // Same idea for the fixed 120 base height, with the slide scaled by 120 / mMenuWidth.
        // mBlindsView applies -y, so the two blinds views move in opposite vertical directions.
        float y = (120.f - scaledMenuBlindsViewHeight) / 2.f +
                Math.min(mMenuPosition - mMenuWidth, 0) * (120.f / mMenuWidth);

        // The table loses the menu offset plus TABLE_MARGIN scaled by openFraction. Example: table
        // 1000, width 200, position 200 gives 1000 - 10 - 200 = 790, so the scale is 0.79.
        float newTableWidth = mTableWidth - TABLE_MARGIN * openFraction - mMenuPosition;
        float newTableScale = newTableWidth / mTableWidth;

        // The table scales about its centre, so subtracting half the lost width keeps its left
        // edge at mMenuPosition. With the numbers above: 200 - 210 / 2 = 95, and 500 - 395 + 95 =
        // 200.
        float tableViewTranslationX = mMenuPosition - (mTableWidth - newTableWidth) / 2;

        // Moves the table down by half the toolbar height, scaled by the table scale and
        // openFraction. start hides the toolbar, so this fills the space it left.
        float toolbarHeightCenterDiff = newTableScale * mToolbarHeight * openFraction / 2;

        mContentView.setTranslationX(tableViewTranslationX);

        mMenuView.setTranslationX(x);

        mNextBlindsView.setTranslationX(tableViewTranslationX);
        mNextBlindsView.setTranslationY(y);

        mBlindsView.setTranslationX(tableViewTranslationX);
        mBlindsView.setTranslationY(-y);

        mContentView.setTranslationY(toolbarHeightCenterDiff);

        mContentView.setScaleX(newTableScale);

        mContentView.setScaleY(newTableScale);

        mMenuView.setScaleX(menuFactor);
        mMenuView.setScaleY(menuFactor);
        // Alpha is capped at 1 because openFraction exceeds 1 during overdrag.
        mMenuView.setAlpha(Math.min(openFraction, 1.0f));

        mNextBlindsView.setScaleX(menuFactor);
        mNextBlindsView.setScaleY(menuFactor);
        mNextBlindsView.setAlpha(Math.min(openFraction, 1.0f));

        mBlindsView.setScaleX(menuFactor);
        mBlindsView.setScaleY(menuFactor);
        mBlindsView.setAlpha(Math.min(openFraction, 1.0f));
    }

    /**
     * The target is the nearer end by current offset, opening when past half the width, unless
     * |velocity| exceeds 0.5 px/ms, in which case the direction decides. The duration uses the
     * position argument rather than mMenuPosition. Example: 150 px to travel at 1.5 px/ms gives
     * 100 ms, capped at MENU_ANIMATION_DURATION.
     */
    private void finish(float position, float velocity) {
        if (!mIsActive)
            return;

        stopAnimation();
        updateMenuWidth();

        float to;

        if (mMenuPosition > mMenuWidth / 2)
            to = mMenuWidth;
        else
            to = 0;

        if (Math.abs(velocity) > 0.5f) {
            if (velocity > 0)
                to = mMenuWidth;
            else
                to = 0;
        }

        final boolean hideOnEnd = (to == 0);

        // Zero velocity gives infinity, which the int cast and Math.min turn into the resource
        // cap. Zero distance with zero velocity gives NaN, which falls back to the resource
        // duration below.
        float duration = Math.abs((to - position) / velocity);

        mIsAnimating = true;

        Resources res = mContext.getResources();

        mAnimation = ObjectAnimator.ofFloat(this, mPositionProperty, to);
        mAnimation.setInterpolator(new LinearInterpolator());
        mAnimation.setDuration(
                Float.isNaN(duration) ?
                        res.getInteger(R.integer.MENU_ANIMATION_DURATION) :
                        Math.min((int)duration, res.getInteger(R.integer.MENU_ANIMATION_DURATION)));

        // Also runs after a cancel, so mIsAnimating is always reset and a cancelled close still
        // hides the menu views here. That is why start sets visibility only after stopAnimation.
        mAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mIsVisible = !hideOnEnd;

                if (hideOnEnd) {
                    mMenuView.setVisibility(View.GONE);
                    mNextBlindsView.setVisibility(View.GONE);
                    mBlindsView.setVisibility(View.GONE);

                    mContentCover.setVisibility(View.GONE);

                    mOptionsView.setVisibility(View.VISIBLE);
                    mToolbarView.setVisibility(View.VISIBLE);

                    for (CardModel cardModel : mHeroCards)
                        cardModel.setHidden(false);
                }
                mIsAnimating = false;
            }
        });
        mAnimation.start();
    }

    private void stopAnimation() {
        if (mAnimation != null) {
            mAnimation.cancel();
            mAnimation = null;
        }
    }

    /**
     * Opens the menu by a rightward drag from the left strip. Down records the start, a move past
     * the slop calls start, later moves set the offset directly, and up or cancel passes the
     * release velocity to finish.
     */
    private class MainTouchListener implements View.OnTouchListener {

        private VelocityTracker mVelocityTracker;
        private float mStartX;
        private boolean mSwiping, mStarted;

        public void cancel() {
            mSwiping = false;
            mStarted = false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();

            float x = event.getX();
            float y = event.getY();

            // Events from a gesture whose down was rejected, or that already ended, are not
            // consumed because no tracker exists.
            if (action != MotionEvent.ACTION_DOWN && mVelocityTracker == null)
                return false;

            boolean consumed;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (isActive() && !(x >= mSideMenuThreshold) && !(y <= mSideMenuTopThreshold)) {
                        mStarted = true;
                        mStartX = x;

                        if (mVelocityTracker != null) {
                            mVelocityTracker.recycle();
                            mVelocityTracker = null;
                        }
                        mVelocityTracker = VelocityTracker.obtain();

                        // Consuming the down keeps the rest of the gesture coming to this
                        // listener.
                        consumed = mVelocityTracker != null;
                    } else
                        consumed = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mSwiping) {
                        // The offset is the rightward drag distance, and setPosition clamps it to
                        // 0 through 1.1 times the width.
                        setPosition(x - mStartX);
                        mVelocityTracker.addMovement(event);
                    } else if (mStarted && x - mStartX > mTouchSlop) {
                        mSwiping = true;
                        start(x - mStartX);
                    }
                    consumed = true;
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    if (mSwiping) {
                        mSwiping = false;
                        // Units of 1 give pixels per millisecond, which finish compares with 0.5
                        // and divides the distance by.
                        mVelocityTracker.computeCurrentVelocity(1);
                        finish(x - mStartX, mVelocityTracker.getXVelocity());
                    }
                    mStarted = false;

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    consumed = true;
                    break;

                default:
                    consumed = false;
                    break;
            }

            return consumed;
        }
    }

    /**
     * Handles touches on the cover over the shrunken table while the menu is open. A horizontal
     * drag moves the menu from its full width, and a tap without a drag may close it. While the
     * menu is animating or not yet open, a down is consumed without starting a gesture, and that
     * gesture's later events go unconsumed.
     */
    private class HideTouchListener implements View.OnTouchListener {
        private VelocityTracker mVelocityTracker;
        private float mStartX;
        private boolean mSwiping, mStarted;

        public void cancel() {
            mSwiping = false;
            mStarted = false;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();

            float x = event.getX();

            if (action != MotionEvent.ACTION_DOWN && mVelocityTracker == null)
                return false;

            boolean consumed;

            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (isActive()) {
                        if (isVisible() && !isAnimating()) {
                            mStartX = x;
                            mStarted = true;

                            if (mVelocityTracker != null) {
                                mVelocityTracker.recycle();
                                mVelocityTracker = null;
                            }
                            mVelocityTracker = VelocityTracker.obtain();

                            consumed = mVelocityTracker != null;
                        } else
                            consumed = true;
                    } else
                        consumed = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (mSwiping) {
                        // The offset starts at the full width and follows the drag either way:
                        // left closes, right overdrags.
                        setPosition(mMenuWidth + x - mStartX);
                        mVelocityTracker.addMovement(event);
                    } else if (mStarted && Math.abs(x - mStartX) > mTouchSlop)
                        mSwiping = true;
                    consumed = true;
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_UP:
                    if (mSwiping) {
                        mSwiping = false;
                        mVelocityTracker.computeCurrentVelocity(1);
                        finish(mMenuWidth + x - mStartX, mVelocityTracker.getXVelocity());
                    } else if (mStarted) {
                        mStarted = false;

                        // A tap that began right of the menu width, over the table, closes the
                        // menu. A tap over the menu area does not.
                        if (mStartX > mMenuWidth)
                            hide();
                    }

                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    consumed = true;
                    break;

                default:
                    consumed = true;
                    break;
            }

            return consumed;
        }
    }
}
