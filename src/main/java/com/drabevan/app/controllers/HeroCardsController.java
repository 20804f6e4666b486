/*
 * Turns vertical touch drags over the hero cards into card movement. A one-finger drag peeks the
 * cards up from their resting positions, and a second finger pressed early turns the drag into a
 * fold gesture. handleTouch filters events and tracks the pointer and velocity. It calls scroll on
 * each move, then fling or finishFold on release, while each card's settle animation is left to
 * its own HeroCardPeekController. scroll moves each unlocked card with rubber-band resistance
 * beyond its range and updates alpha and heroAlpha. The Listener is told of peeks, the half-way
 * mark, fold state, folds, hides and double-tap checks.
 */
package com.drabevan.app.controllers;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.util.Constants;

import junit.framework.Assert;

public class HeroCardsController {
	/**
	 * One peek controller per card, at the same index as mCards and the position arrays.
	 */
	protected final HeroCardPeekController [] mAnimations;

	protected final CardModel [] mCards;
	protected final PointF [] mRestingPositions;
	protected final PointF [] mVisiblePositions;
    private final PointF [] mShowdownPositions;

    private final Listener mListener;
	private final GestureDetectorCompat mDetector;

	private final RectF mTouchRect;

	private final float mTouchSlop;
	/**
	 * Pixel offsets read from resources. mFoldTouchSlope limits how far the first finger may have
	 * moved before a second finger can start a fold. mFoldVelocity is the upward speed that folds
	 * at once, and mMaxOverscroll is the overscroll above the visible position that reaches the
	 * fold state.
	 */
	private final float mFoldTouchSlope;
	private final float mFoldVelocity;
	private final float mFlingVelocity;
	private final float mMaxOverscroll;

    /**
     * Whether the cards last settled at rest. It starts true, and reset() restores it.
     */
    private boolean mHidden = true;
	private boolean mInCardsOnlyMode = false;
	private boolean mPeeked = false;
	private boolean mPreviousHidden = false;
	private boolean mInFoldPosition;

	VelocityTracker mVelocityTracker;
	private int mPointerId;
	private float mTotalMove;
	private float mLastY;

	boolean mCancelled = false;
	boolean mPeeking = false;
	boolean mFolding = false;
	boolean mMoving = false;

	public static final double OVERSCROLL_BASE = 0.7d;

	public interface Listener {
		void hidden();
        void onFold();
        void onFoldState(boolean folded);
        void peeked();
        void overHalf();

        boolean canFold();
        boolean canCheck();
        void onCheck();
	}

    public HeroCardsController(Context context, final Listener listener, RectF touchRect,
                               CardModel [] cards, PointF [] restingPositions, PointF [] visiblePositions, PointF[] showdownPositions)
    {
        mListener = listener;
        mTouchRect = touchRect;

        mCards = cards;
        mRestingPositions = restingPositions;
        mVisiblePositions = visiblePositions;
        mShowdownPositions = showdownPositions;
        // The arrays are parallel and indexed by card, so a length mismatch fails here rather than
        // inside the per-card loops.
        Assert.assertEquals(mCards.length, mRestingPositions.length);
        Assert.assertEquals(mCards.length, mVisiblePositions.length);
        Assert.assertEquals(mCards.length, mShowdownPositions.length);

        mAnimations = new HeroCardPeekController[mCards.length];

        for (int idx = 0; idx < mAnimations.length; idx += 1) {
            mAnimations[idx] = new HeroCardPeekController(mCards[idx], mRestingPositions[idx], mVisiblePositions[idx], mShowdownPositions[idx]);
        }

        mDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean handled;

                if (mListener.canCheck()) {
                    mListener.onCheck();
                    handled = true;
                } else {
                    // Falls back to the default handler, which does not consume the double tap.
                    handled = super.onDoubleTap(e);
                }

                return handled;
            }
        });

        ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
        Resources resources = context.getResources();

        mTouchSlop = viewConfiguration.getScaledTouchSlop();
        mFoldTouchSlope = resources.getDimensionPixelOffset(R.dimen.hero_cards_fold_touch_slope);
        mFoldVelocity = resources.getDimensionPixelOffset(R.dimen.hero_cards_fold_velocity);
        mFlingVelocity = resources.getDimensionPixelOffset(R.dimen.hero_cards_fling_velocity);
        mMaxOverscroll = resources.getDimensionPixelOffset(R.dimen.double_finger_fold_state_distance);
    }

    public void setCardsOnlyMode(boolean value) {
        mInCardsOnlyMode = value;
    }

    /**
     * Called on ACTION_DOWN. mPeeked starts true when the cards are already up, so scroll does not
     * report a second peek, and the hidden state is saved for fling to compare against.
     */
    protected void start() {
        mPeeked = !mHidden;
        mPreviousHidden = mHidden;
    }

    protected void scroll(float distanceY) {
        scroll(distanceY, false);
    }

    protected void scroll(float distanceY, boolean isFolding) {
		// A zero step returns early, so running settle animations are not cancelled.
		if (distanceY == 0.f) {
			return;
		}

        // Dragging takes over from any settle animation, so each one is cancelled before positions
        // are written.
        for (HeroCardPeekController animation : mAnimations) {
            animation.cancel();
        }

		for (int i = 0; i < mCards.length; ++i) {
			CardModel cardModel = mCards[i];
			if (cardModel.isLocked) {
				continue;
			}

			float restingPosition = mRestingPositions[i].y;
            float visiblePosition = cardModel.isShowing ? mShowdownPositions[i].y : mVisiblePositions[i].y;

			double aboveVisible = 0d, belowResting = 0d;

			// aboveVisible is how far the card sits above the visible position, belowResting how far
			// below the resting position; at most one is non-zero.
			if (cardModel.center.y < visiblePosition) {
				aboveVisible = Math.abs(visiblePosition - cardModel.center.y);
			}
			if (cardModel.center.y > restingPosition) {
				belowResting = Math.abs(restingPosition - cardModel.center.y);
			}

			// In cards-only mode the drag distance is scaled to the card travel.
			double scaledDistance = distanceY;
			if (mInCardsOnlyMode) {
				// Divides by resting/(resting − visible). With resting 1000 and visible 600, a 100
				// px drag moves the card 100 / 2.5 = 40 px.
				scaledDistance /= restingPosition / (restingPosition - visiblePosition);
			}

			double newPosition = cardModel.center.y;
			// Removing the shown overshoot puts the position back on the range edge, so the next
			// step can add the overshoot back in its unresisted form.
			newPosition = newPosition - belowResting + aboveVisible;

			// xOver = yOver^(1/OVERSCROLL_BASE) = yOver^(1/0.7)
			belowResting = Math.pow(belowResting, 1 / OVERSCROLL_BASE);
			aboveVisible = Math.pow(aboveVisible, 1 / OVERSCROLL_BASE);
			// Applies the drag to the unresisted overshoot. A card shown 8 px below resting has
			// raw overshoot 8^(1/0.7) ≈ 19.5, and a 5 px downward drag (distanceY −5) makes it
			// 24.5.
			newPosition = newPosition + belowResting - aboveVisible - scaledDistance;
			if (newPosition > restingPosition) {
				belowResting = Math.abs(newPosition - restingPosition);
			}
			else if (newPosition < visiblePosition) {
				aboveVisible = Math.abs(newPosition - visiblePosition);
			}
			else {
				aboveVisible = 0;
				belowResting = 0;
			}

			// Clamps the position to the range and adds the overshoot back as d^0.7, so 24.5
			// becomes about 9.4 px below resting and pulling further gives ever less movement.
			// Inside the range both overshoots are 0, so the position passes through unchanged.
			newPosition = Math.min(newPosition, restingPosition) + Math.pow(belowResting, OVERSCROLL_BASE);
			newPosition = Math.max(newPosition, visiblePosition) - Math.pow(aboveVisible, OVERSCROLL_BASE);

			float cardFullHeight = (restingPosition - visiblePosition);
			float visibleHeight = (restingPosition - (float)newPosition);

			// During a peek, fraction is how far the card is along its travel: 0 at resting and 1
			// at visible. With resting 1000, visible 600 and a new position of 760, fraction is
			// 240 / 400 = 0.6.
			if (!isFolding) {
				float fraction = visibleHeight / cardFullHeight;

				fraction = Math.min(fraction, 1f);
				fraction = Math.max(fraction, 0f);

                if (cardModel.isFolded) {
                    float alphaMin = Constants.CARD_FOLDED_MIN_ALPHA;
                    float alphaLength = Constants.CARD_FOLDED_MAX_ALPHA - Constants.CARD_FOLDED_MIN_ALPHA;

                    // Folded cards also fade between the two folded alpha constants by the same
                    // progress.
                    float progress = Math.min(Math.max(0, visibleHeight / cardFullHeight), 1f);
                    cardModel.alpha = alphaMin + alphaLength * progress;
                }

				// overHalf is sent for every card on every step above half-way. peeked is sent
				// only once per gesture, because mPeeked stays set.
				if (fraction > 0.5f) {
					mListener.overHalf();
				}
				if (fraction > 0.3f) {
					if (!mPeeked) {
						mListener.peeked();
					}
					mPeeked = true;
				}

				cardModel.heroAlpha = fraction;
			}
			else
			{
				// While folding, only overscroll above the visible position counts. Reaching
				// mMaxOverscroll gives fraction 1, which fades the hero face to 0 (when not
				// hidden) and the card alpha to 0.3.
				float fraction = (float)(Math.min(aboveVisible / mMaxOverscroll, 1.0d));

				if (!mHidden) {
					cardModel.heroAlpha = Math.max(1.0f - fraction, 0.0f);
				}

				cardModel.alpha = 1.0f - 0.7f * fraction;

				// The fold position needs full overscroll and an upward step, so any downward step
				// clears it. The listener is sent the state on every step.
				mInFoldPosition = (fraction >= 1.0f && distanceY > 0);
				mListener.onFoldState(mInFoldPosition);
			}

			cardModel.center.y = (float)newPosition;
			cardModel.onUpdated();
		}
	}

	protected void fling(float velocityY) {
		for (int i = 0; i < mCards.length; i += 1) {
            CardModel cardModel = mCards[i];
            float restingPoint = mRestingPositions[i].y;
            float visiblePoint = cardModel.isShowing ? mShowdownPositions[i].y : mVisiblePositions[i].y;

            float position = restingPoint - cardModel.center.y;
            float cardHeight = (restingPoint - visiblePoint);

            boolean over50Percent = position > cardHeight / 2.0f;

            // Below the fling speed, the card goes up only if it is past half its travel; with
            // travel 400, a card 250 above resting shows. At or above the fling speed, the sign of
            // the velocity decides, and a positive (downward) velocity hides.
            mHidden = (Math.abs(velocityY) < mFlingVelocity) ? !over50Percent : velocityY > 0;

            if (mHidden) {
                mAnimations[i].hide(Math.abs(velocityY));
            } else {
                mAnimations[i].show(Math.abs(velocityY));
            }
        }

		// After the loop, mHidden holds the last card's result. hidden is reported when the state
		// changed or a peek happened, and peeked is reported only when the cards show without
		// scroll having reported a peek.
		if (mPreviousHidden != mHidden || mPeeked) {
			if (mHidden) {
				mListener.hidden();
			} else if (!mPeeked) {
				mListener.peeked();
			}
		}
	}

    protected void finishFold() {
        finishFold(false);
    }

    protected void finishFold(boolean canceled) {
        Utils.logWarning("finishFold(" + canceled + ")");

        // A fold commits only when not cancelled and the last scroll step left the cards in fold
        // position. Otherwise the cards animate back to their settled state, and the fold state is
        // cleared either way.
        if (!canceled && mInFoldPosition) {
			mListener.onFold();
		}
		else {
			returnToPosition();
		}
        mListener.onFoldState(false);
        mInFoldPosition = false;
	}

	/**
	 * Records the settled state and animates every card to rest or to its peek position. Locked
	 * cards stay put, because animate skips them.
	 */
	public void returnToPosition (boolean hidden) {
		mHidden = hidden;
        for (int i = 0; i < mCards.length; i += 1) {
            if (mHidden) {
                mAnimations[i].hide(0f);
            } else {
                mAnimations[i].show(0f);
            }
        }
	}

	public void returnToPosition () {
		returnToPosition(mHidden);
	}

	/**
	 * Stops settle animations without moving the cards and marks them hidden for the next gesture.
	 */
	public void reset() {
        for (HeroCardPeekController animation : mAnimations) {
            animation.cancel();
        }

		mHidden = true;
	}

	public boolean handleTouch(MotionEvent event) {
		boolean result = true;
		final int action = event.getActionMasked();

		// if not peeking and action is not "down" => do not handle
		if (!mPeeking && action != MotionEvent.ACTION_DOWN) {
			return false;
		}

		// if not peeking and out of rect => do not handle
		if (!mPeeking && !mTouchRect.contains(event.getX(), event.getY())) {
            return false;
		}
		else if (mCancelled && action != MotionEvent.ACTION_DOWN){
			return false;
		}

		// The detector sees every event that passes the filters, so double taps are detected
		// alongside drags.
		mDetector.onTouchEvent(event);

		switch (action) {
		case MotionEvent.ACTION_DOWN: {
            mPeeking = true;
            mFolding = false;
            mCancelled = false;
            mMoving = false;
			mLastY = event.getY();
            mTotalMove = 0;
            mPointerId = event.getPointerId(0);
			// A new tracker is obtained for each gesture and recycled on up, on cancel, or in
			// cancelTouch.
			mVelocityTracker = VelocityTracker.obtain();
			mVelocityTracker.addMovement(event);
			start();
			break;
		}
		case MotionEvent.ACTION_POINTER_DOWN:
		{
            // A second finger starts a fold only if the listener allows it and the first finger
            // has moved less than the fold slope. The peek movement so far is then scrolled back.
            if (mListener.canFold() && !mFolding && Math.abs(mTotalMove) < mFoldTouchSlope) {
                mFolding = true;
                scroll(-mTotalMove);
            }
			break;
		}
		case MotionEvent.ACTION_MOVE:
			final int pointerId = event.getPointerId(0);
            final float currentY = event.getY();

            // When the primary pointer changes, the baseline moves to the new pointer so its first
            // move causes no jump.
            if (mPointerId != pointerId) {
                mLastY = event.getY();
                mPointerId = pointerId;
            }

            // Movement starts only once the total distance, including this step, exceeds the touch
            // slop, and from then on every move scrolls. With slop 8, total 0 and last y 500, a
            // move to y 495 is ignored, and a later move to 491 scrolls by 9.
            if (mMoving || (Math.abs(mTotalMove + mLastY - currentY) > mTouchSlop)) {
                mMoving = true;
                float distanceY = mLastY - currentY;
                mTotalMove += distanceY;
                mLastY = currentY;
                mVelocityTracker.addMovement(event);
                scroll(distanceY, mFolding);
                mLastY = currentY;
            }

			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mVelocityTracker.addMovement(event);
			// Velocity is in pixels per second.
			mVelocityTracker.computeCurrentVelocity(1000);
			mPeeking = false;

			// Upward velocity is negative, so a fast enough upward swipe commits the fold whatever
			// the distance; a cancelled gesture never folds, as in cancelTouch.
			boolean isFastFoldSwipe = mVelocityTracker.getYVelocity() < -mFoldVelocity;
			boolean isCancel = action == MotionEvent.ACTION_CANCEL;

			// A plain drag settles by fling. A fold gesture goes to finishFold unless it was a
			// fast upward swipe.
			if (!mFolding) {
				fling(mVelocityTracker.getYVelocity());
			}
			else
			{
				mFolding = false;
                Utils.logWarning("" + mVelocityTracker.getYVelocity());
				if (!isFastFoldSwipe || isCancel) {
					finishFold(isCancel);
				} else {
                    Utils.logWarning("fast swipe fold");
                    mListener.onFold();
                }
			}
			mVelocityTracker.recycle();
			break;
		}
		return result;
	}

	public void cancelTouch() {
		// Acts at most once per gesture and only while one is active. It ends the gesture as
		// cancelled and returns the cards, and any exception raised while doing so is logged
		// rather than thrown.
		if (!mCancelled && (mPeeking || mFolding)) {
            Utils.logVerbose("cancelTouch()");
			mCancelled = true;
			mVelocityTracker.recycle();
			try {
				if (mFolding) {
					finishFold(true);
				}
				else if (mPeeking) {
					returnToPosition();
				}
			} catch (Exception e) {
                Utils.logException("Error during cancelling touch: ", e);
            }
		}
	}
}
