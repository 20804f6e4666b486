/*
 * Abstract Animator holding a fixed, non-empty array of child animators, with a shared start
 * delay, listener dispatch and end/cancel handling; how the children play is left to subclasses
 * overriding startInternal. For any non-negative delay, zero included, start() first runs a
 * ValueAnimator of mStartDelay milliseconds. That animator's end calls startInternal unless it was
 * cancelled. end() and cancel() stop the delay, forward to every child and report to the set's own
 * listeners.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.Collection;

public abstract class FixedAnimationSet extends Animator {

    /**
     * Copied from the argument at construction, so later changes to the caller's collection or
     * array do not reach the set.
     */
    protected final Animator[] mAnimators;

    /**
     * Returned by getDuration; this class never assigns it, so any non-zero value comes from a
     * subclass.
     */
    protected long mDuration = 0;
    protected long mStartDelay = 0;
    /**
     * True from start() until end() or cancel(); isRunning reports it, including while the start
     * delay runs.
     */
    protected boolean mStarted = false;
    /**
     * The pending delay animator; startInternal clears it once the delay has passed.
     */
    protected Animator mDelayAnimation;

    public FixedAnimationSet(Collection<Animator> animators) {
        if (animators.isEmpty()) {
            throw new IllegalArgumentException("Animators cannot be empty");
        }
        mAnimators = new Animator[animators.size()];
        animators.toArray(mAnimators);
    }

    public FixedAnimationSet(Animator... animators) {
        if (animators.length == 0) {
            throw new IllegalArgumentException("Animators cannot be empty");
        }
        mAnimators = animators.clone();
    }

    /**
     * Listeners receive this set, not a child, as the animation argument; getListeners returns
     * null when none were added, hence the check.
     */
    protected void notifyStart() {
        ArrayList<AnimatorListener> listeners = getListeners();
        if (listeners != null) {
            for (AnimatorListener listener : listeners) {
                listener.onAnimationStart(this);
            }
        }
    }

    protected void notifyEnd() {
        ArrayList<AnimatorListener> listeners = getListeners();
        if (listeners != null) {
            for (AnimatorListener listener : listeners) {
                listener.onAnimationEnd(this);
            }
        }
    }

    protected void notifyCancel() {
        ArrayList<AnimatorListener> listeners = getListeners();
        if (listeners != null) {
            for (AnimatorListener listener : listeners) {
                listener.onAnimationCancel(this);
            }
        }
    }

    /**
     * The base version only forgets the finished delay animator; starting the children is left to
     * subclasses.
     */
    protected void startInternal() {
        mDelayAnimation = null;
    }

    @Override
    public void start() {
        mStarted = true;
        // Only a negative delay calls startInternal directly; zero still goes through the delay
        // animator.
        if (mStartDelay >= 0) {
            mDelayAnimation = ValueAnimator.ofFloat(0.0f, 1.0f);
            mDelayAnimation.setDuration(mStartDelay);
            mDelayAnimation.addListener(new AnimatorListenerAdapter() {

                // Records a cancel so that the onAnimationEnd following it does not start the
                // children.
                public boolean mCancelled;

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCancelled = true;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!mCancelled) {
                        startInternal();
                    }
                }
            });
            mDelayAnimation.start();
        }
        else {
            startInternal();
        }
    }

    @Override
    public void end() {
        // The pending delay is stopped first; its listener sees the cancel and skips
        // startInternal, so ending cannot start the children afterwards.
        if (mDelayAnimation != null) {
            mDelayAnimation.cancel();
        }
        // A set ended without start() still reports a start, so listeners waiting for one get it
        // before the end callback.
        if (!mStarted) {
            notifyStart();
        }
        // Ending each child jumps it to its final value, so the models land in their end state.
        for (Animator animator : mAnimators) {
            animator.end();
        }
        notifyEnd();
        // Reset only after notifyEnd, so isRunning() still returns true inside onAnimationEnd
        // callbacks.
        mStarted = false;
    }

    @Override
    public void cancel() {
        if (mDelayAnimation != null) {
            mDelayAnimation.cancel();
        }
        // Unlike end(), listeners hear of the cancel before the children are cancelled, and the
        // set itself sends no end callback.
        notifyCancel();
        for (Animator animator : mAnimators) {
            animator.cancel();
        }
        mStarted = false;
    }

    @Override
    public long getStartDelay() {
        return mStartDelay;
    }

    /**
     * Only stored; it applies at the next start(), and a negative value skips the delay animator.
     */
    @Override
    public void setStartDelay(long startDelay) {
        mStartDelay = startDelay;
    }

    @Override
    public long getDuration() {
        return mDuration;
    }

    /**
     * The interpolator is pushed to the current children and not stored on the set.
     */
    @Override
    public void setInterpolator(TimeInterpolator value) {
        for (Animator animator : mAnimators) {
            animator.setInterpolator(value);
        }
    }

    @Override
    public boolean isRunning() {
        return mStarted;
    }

}
