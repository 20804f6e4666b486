/*
 * Plays child animators one after another. On the first start, each child's end is chained to the
 * next child's start. The set's start and end are tied to its first child's start and its last
 * child's end. setDuration spreads the given time evenly across the children.
 */
package com.drabevan.app.animations;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.util.Collection;

public class SequentialAnimationSet extends FixedAnimationSet {

	/**
	 * Set after the first start so listeners are not added again and later starts only kick off
	 * the first child.
	 */
	private boolean mChained;
	
	public SequentialAnimationSet(Animator... animators) {
		super(animators);
	}
	
	public SequentialAnimationSet(Collection<Animator> animators) {
		super(animators);
	}

	@Override
	protected void startInternal() {
		super.startInternal();

		// The children are chained on the first start only; a later start reuses the chain.
		if (mChained) {
			mAnimators[0].start();
			return;
		}
		mChained = true;

		// Each child's end starts the next child, so only the first child is started directly.
		if (mAnimators.length > 1) {
			for (int i = 1; i < mAnimators.length; ++i) {
				final Animator current = mAnimators[i - 1];
				final Animator next = mAnimators[i];

				current.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						next.start();
					}

				});
			}
		}

		// The set reports its end when its last child ends and its start when its first child
		// starts.
		mAnimators[mAnimators.length - 1].addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				notifyEnd();
			}
        });
        
        mAnimators[0].addListener(new AnimatorListenerAdapter() {
        	@Override
        	public void onAnimationStart(Animator animation) {
        		notifyStart();
			}
		});

		// The set needs at least one child, because index 0 is started here.
		mAnimators[0].start();
	}

	@Override
	public Animator setDuration(long duration) {
		mDuration = duration;

		for (Animator animator : mAnimators) {
			// Uses integer division: 900 over three children gives 300 each, while 1000 gives 333
			// each and 999 in total.
			animator.setDuration(duration / mAnimators.length);
		}

		return this;
	}

}
