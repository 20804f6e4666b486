/*
 * Runs all child animators at once and reports the set's own start and end through one shared
 * counting listener. Each start resets both counters to the number of children. The set then
 * notifies start once every child has started, and notifies end once every child has ended.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Collection;

public class ParallelAnimationSet extends FixedAnimationSet {

	/**
	 * A single instance is attached to every child, so the counters are shared across all
	 * children.
	 */
	private ParallelAnimationSetListener mSetListener = new ParallelAnimationSetListener();

	public ParallelAnimationSet(Animator... animators) {
		super(animators);
	}
	
	public ParallelAnimationSet(Collection<Animator> animators) {
		super(animators);
	}

	@Override
	protected void startInternal() {
		super.startInternal();
		
		mSetListener.setAnimationsCount(mAnimators.length);
		
		for (Animator animator : mAnimators) {
			// The listener is added once however often the set starts.
			animator.removeListener(mSetListener);
			animator.addListener(mSetListener);
			animator.start();
		}
	}

	@Override
	public Animator setDuration(long duration) {
		// Every child gets the full duration because the children run side by side;
		// setDuration(300) gives each child 300.
		mDuration = duration;

		for (Animator animator : mAnimators) {
			animator.setDuration(duration);
		}

		return this;
	}
	
	private class ParallelAnimationSetListener extends AnimatorListenerAdapter {

		protected int mAnimationsCount;
		protected int mAnimationsStartedCount;
		
		public void setAnimationsCount(int animationsCount) {
			// Both counters count down from the number of children and are reset on every start of
			// the set.
			this.mAnimationsStartedCount = animationsCount;
			this.mAnimationsCount = animationsCount;
		}
		
		@Override
		public synchronized void onAnimationStart(Animator animation) {
            mAnimationsStartedCount--;
            if (mAnimationsStartedCount <= 0) {
                notifyStart();
            }
		}

		@Override
		public synchronized void onAnimationEnd(Animator animation) {
			mAnimationsCount--;

			if (mAnimationsCount <= 0) {
				notifyEnd();
			}
		}
		
	}

}
