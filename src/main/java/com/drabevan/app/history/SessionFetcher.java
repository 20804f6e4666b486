/*
 * Loads one saved SessionLog off the UI thread and tells registered listeners when it is done, or
 * wraps an already loaded log as finished. run reads the summary and then the log from the file,
 * rebuilds the player lookup by name, refreshes each hand, sorts the hands by date and refreshes
 * the session.
 */
package com.drabevan.app.history;

import com.drabevan.app.Utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import junit.framework.Assert;

public class SessionFetcher implements Runnable {
	public interface Listener {
		void onFinished();
	}
	private final File mFile;
	private final long mId;
	private SessionLog mSessionLog;
	/**
	 * Volatile and set after mSessionLog and mError, so a thread that sees true also sees the
	 * result.
	 */
	private volatile boolean mFinished;
	private boolean mError;
	private final Set<Listener> mListeners = new HashSet<Listener>();
	
	public SessionFetcher(long id, File file) {
		mId = id;
		mFile = file;
	}

	/**
	 * Used for the live session; it has no file, so run must not be called.
	 */
	public SessionFetcher(SessionLog sessionLog) {
		mId = sessionLog.id;
		mSessionLog = sessionLog;
		mFile = null;
		mFinished = true;
	}

	public boolean isFinished() {
		return mFinished;
	}
	
	public boolean isError() {
		return mError;
	}

	public long getId() {
		return mId;
	}

	public SessionLog getSessionLog() {
		return mSessionLog;
	}

	/**
	 * A listener added after run has called the listeners is never called, so callers check
	 * isFinished under this lock first.
	 */
	public synchronized void addListener(Listener l) {
		mListeners.add(l);
	}

	// this is run on non-ui thread.
	@Override
	public void run() {
		Assert.assertNotNull(mFile);
		try (FileInputStream fis = new FileInputStream(mFile)) {
			BufferedInputStream bis = new BufferedInputStream(fis);
			ObjectInputStream is = new ObjectInputStream(bis);
			SessionSummary summary = (SessionSummary)is.readObject();
			Assert.assertNotNull(summary);
			mSessionLog = (SessionLog)is.readObject();
			is.close();

			if (mSessionLog.playersMap == null) {
				mSessionLog.playersMap = new HashMap<String, PlayerSummaryLog>();
			}
			// The map is rebuilt by name from the stored players list.
			for (PlayerSummaryLog log : mSessionLog.players) {
				mSessionLog.playersMap.put(log.name, log);
			}
			for (HandLog hand : mSessionLog.hands) {
				hand.updateData();
			}
			Collections.sort(mSessionLog.hands, new Comparator<HandLog>() {
				@Override
				public int compare(HandLog handLog, HandLog handLog2) {
					return handLog.date.compareTo(handLog2.date);
				}
			});
			mSessionLog.updateData();
		} catch (Exception e) {
			Utils.logException("Session file: " + mFile.getName() + " is corrupted...", e);
			mError = true;
		}

		mFinished = true;
		synchronized (this) {
			// Listeners run on the loading thread while this lock is held, and the set is cleared
			// so each listener fires once.
			for (Listener l : mListeners) {
				l.onFinished();
			}
			mListeners.clear();
		}
	}
}
