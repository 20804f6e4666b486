package com.drabevan.app.controllers;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.util.Settings;

import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Joins the only table that discovery finds, when pref_auto_connect is on. The join waits
 * CONNECT_DELAY ms, and a second table found meanwhile calls it off, so the user picks instead.
 * The listener is called on the timer thread.
 */
public class AutoConnectController {
	private static final int CONNECT_DELAY = 1500;

	private final Listener mListener;
	private final Timer mTimer = new Timer("AutoConnectTimer");
	/**
	 * Tables found since the last pause; the set ignores repeats from ongoing discovery.
	 */
	private final HashSet<String> mServiceNames = new HashSet<>();
	private TimerTask mTask;
	private boolean mClosed = false;

	public AutoConnectController(Listener l) {
		mListener = l;
	}

	public interface Listener {
		void onConnect(String serviceName);
	}

	public synchronized void serviceAdded(String serviceName) {
		if (mClosed || !Settings.instance.isOn(R.string.pref_auto_connect)) {
			return;
		}
		// A repeat of the known table starts a join again only when none is pending.
		boolean isNew = mServiceNames.add(serviceName);
		// Once two tables are known, no join starts until pause() clears the set.
		if (mServiceNames.size() > 1) {
			cancelTask();
		} else if (isNew || mTask == null) {
			Utils.logDebug("AutoConnectController.serviceAdded(" + serviceName + ")");
			cancelTask();
			mTimer.schedule(mTask = new ConnectTask(serviceName), CONNECT_DELAY);
		}
	}

	/**
	 * Calls off a pending join and forgets the tables found; the ones found later can start one
	 * again.
	 */
	public synchronized void pause() {
		cancelTask();
		mServiceNames.clear();
	}

	/**
	 * Calls off a pending join for good.
	 */
	public synchronized void close() {
		pause();
		mClosed = true;
		// Ends the timer thread. Scheduling afterwards would throw, which the mClosed check
		// prevents.
		mTimer.cancel();
	}

	private void cancelTask() {
		if (mTask != null) {
			mTask.cancel();
			mTask = null;
		}
	}

	private class ConnectTask extends TimerTask {
		private final String mServiceName;

		ConnectTask(String serviceName) {
			mServiceName = serviceName;
		}

		@Override
		public void run() {
			synchronized (AutoConnectController.this) {
				// A task cancelled or replaced after it fell due does nothing.
				if (mTask != this) {
					return;
				}
				mTask = null;
			}
			Utils.logDebug("AutoConnectController.onConnect(" + mServiceName + ")");
			// Called outside the lock, so other threads can use this object meanwhile.
			mListener.onConnect(mServiceName);
		}
	}
}
