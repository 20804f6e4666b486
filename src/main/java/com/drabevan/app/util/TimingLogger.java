/*
 * Records labelled timestamps from SystemClock.elapsedRealtime, starting with "begin" at
 * construction, and end logs each step's duration and the running total. E.g. splits at 100, 130
 * and 180 ms log "30 ms 30 ms" and then "50 ms 80 ms: end".
 */
package com.drabevan.app.util;

import android.os.SystemClock;

import com.drabevan.app.Utils;

import java.util.ArrayList;

public class TimingLogger {
	public TimingLogger(String tag) {
		mTag = tag;
		split("begin");
	}

	public void split(String label) {
		mSplitTimestamps.add(SystemClock.elapsedRealtime());
		mSplitLabels.add(label);
	}

	public void end() {
		split("end");
		for (int i = 1; i < mSplitLabels.size(); ++i) {
			String splitTime = String.format("%4d ms", mSplitTimestamps.get(i) - mSplitTimestamps.get(i - 1));
			String cumulativeTime = String.format("%4d ms", mSplitTimestamps.get(i) - mSplitTimestamps.get(0));
			Utils.logDebug(mTag, splitTime + " " + cumulativeTime + ": " + mSplitLabels.get(i));
		}
	}

	private final String mTag;
	private final ArrayList<String> mSplitLabels = new ArrayList<String>();
	private final ArrayList<Long> mSplitTimestamps = new ArrayList<Long>();
}
