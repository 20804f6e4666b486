package com.drabevan.app.controllers;

import android.content.Context;

import com.drabevan.app.Utils;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Counts down once a second from COUNTDOWN_SECONDS and then tells its listeners to muck, unless it
 * is cancelled first. Listeners are called on the timer thread, outside this object's lock.
 */
public class AutoMuckController {
	private static final int COUNTDOWN_SECONDS = 5;

	private TimerTask mTask;
	/**
	 * Copy-on-write, so listeners can be added while the timer thread iterates.
	 */
	private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
	private final Timer mTimer = new Timer("AutoMuckTimer");

	public AutoMuckController(Context c) {
	}

	public interface Listener {
		void onMucked();
		void onCountdown(int remainingSeconds);
		void onCancelled();
	}

	public void addListener(Listener l) {
		mListeners.add(l);
	}

	public void cancel() {
		synchronized (this) {
			if (mTask == null) {
				return;
			}
			Utils.logDebug("AutoMuckController.cancel()");
			mTask.cancel();
			mTask = null;
		}
		// onCancelled is sent only if a countdown was running.
		for (Listener l : mListeners) {
			l.onCancelled();
		}
	}

	/**
	 * Starts the countdown, or starts it again if it is running.
	 */
	public synchronized void muck() {
		if (mTask != null) {
			// The new task counts from COUNTDOWN_SECONDS again.
			mTask.cancel();
		}
		Utils.logDebug("AutoMuckController.muck()");
		// The first tick runs at once: onCountdown gets 5, 4, 3, 2, 1, one a second, and onMucked
		// comes 5 s after the start.
		mTimer.schedule(mTask = new CountdownTask(), 0, 1000);
	}

	private class CountdownTask extends TimerTask {
		private int mRemainingSeconds = COUNTDOWN_SECONDS;

		@Override
		public void run() {
			final int remainingSeconds;
			synchronized (AutoMuckController.this) {
				// A task cancelled or replaced after this tick was queued does nothing.
				if (mTask != this) {
					return;
				}
				// Post-decrement: the tick reports the value before counting down, ending with 0.
				remainingSeconds = mRemainingSeconds--;
				if (remainingSeconds == 0) {
					// The last tick: the timer stops calling this task.
					cancel();
					mTask = null;
				}
			}
			for (Listener l : mListeners) {
				if (remainingSeconds > 0) {
					l.onCountdown(remainingSeconds);
				} else {
					l.onMucked();
				}
			}
		}
	}
}
