package com.drabevan.app.controllers;

import android.content.Context;

import com.drabevan.app.R;
import com.drabevan.app.Utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot timer that calls showPoke on the "PokeTimer" thread, not the main thread. start()
 * restarts the countdown.
 */
public class PokeController {
	private TimerTask mTask;
	private final int mInterval;
	private final Listener mListener;
	private final Timer mTimer = new Timer("PokeTimer");

	public PokeController(Context c, Listener l) {
		mInterval = c.getResources().getInteger(R.integer.POKE_INTERVAL);
		mListener = l;
	}

	public interface Listener {
		void showPoke();
	}

	public synchronized void cancel() {
		if (mTask != null) {
			Utils.logDebug("PokeController.cancel()");
			mTask.cancel();
			mTask = null;
		}
	}

	public synchronized void start() {
		cancel();
		Utils.logDebug("PokeController.start()");
		// The delay is in milliseconds. Example: a POKE_INTERVAL of 5000 fires after 5200 ms.
		mTimer.schedule(mTask = new PokeTask(), mInterval + 200);
	}

	private class PokeTask extends TimerTask {
		@Override
		public void run() {
			synchronized (PokeController.this) {
				// cancel() clears mTask under this same lock. A run that was waiting on the lock
				// while cancel() alone ran therefore does nothing.
				if (mTask != null) {
					mListener.showPoke();
					mTask = null;
				}
			}
		}
	}
}
