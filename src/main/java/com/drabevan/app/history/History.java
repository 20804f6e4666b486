/*
 * Keeps the app's poker session history: a map from session id to saved file and summary, running
 * totals of hands, duration and hero net winnings across those sessions, and the live session that
 * the game's logging calls write into. The constructor scans the app's private files to build the
 * map. fetchSession and getSession load a full log in the background through a SessionFetcher
 * cached per id. Each log call edits the live SessionLog under the History lock, and many then
 * call saveCurrentSession, which queues a clone on a single save thread so disk writes happen
 * outside the lock and in order.
 */
package com.drabevan.app.history;

import android.content.Context;
import android.support.annotation.NonNull;

import com.drabevan.app.Utils;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandStage;
import com.drabevan.app.types.SitAndGoInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import junit.framework.Assert;

public class History {
	/**
	 * Set by create; null until create runs.
	 */
	public static History instance;

	/**
	 * Every known session by id, with its file name and last known summary; guarded by the History
	 * lock and read by getSessionsList.
	 */
	private final Map<Long, SessionLogEntry> mSessionFiles = new HashMap<Long, SessionLogEntry>();
	/**
	 * Holds one fetcher per id once it is requested or created live; a finished fetcher keeps its
	 * loaded log, so a later fetch returns it without reading the file again.
	 */
	private final Map<Long, SessionFetcher> mFetchers = new HashMap<Long, SessionFetcher>();
	/**
	 * Runs background loads, and the rewrites of hands marked disconnected after a load, up to
	 * four at a time.
	 */
	private final ExecutorService mExecutor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(@NonNull Runnable r) {
			return new Thread(r, "history-fixed-thread-executor");
		}
	});
	/**
	 * A single thread, so saves of the live session run one after another and a later snapshot
	 * can't be overtaken by an earlier one.
	 */
	private final ExecutorService mSaveExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			return new Thread(r, "history-save-thread-executor");
		}
	});

	/**
	 * A save that is queued but not yet started. While it is set, further save requests are
	 * dropped, because the queued task clones the session only when it runs and so picks up their
	 * changes.
	 */
	private Runnable mPendingTask;
	private final Context mContext;
	private SessionLog mCurrentSession;
	/**
	 * Totals over all entries in mSessionFiles, kept in step by addSessionEntry,
	 * removeSessionEntry and the live logging calls.
	 */
	public int totalHands;
	public long totalDuration;
	public long totalNetWon;

	public History(Context context) {
		mContext = context;

		// step 1: find out all sessions.
		long totalSize = 0;
		// Temp files named with the "new-" prefix by an unfinished save fail the startsWith test
		// and are skipped.
		for (String file : mContext.fileList()) {
			if (file.startsWith("session")) {
				// The id is the text between the first and second dash, and it must match the id
				// stored in the summary.
				long id = Long.parseLong(file.split("-")[1]);
				SessionSummary summary = readSummary(file);
				// A null summary means readSummary has already deleted the unreadable file, so
				// that file is left out of the map and the size.
				if (summary != null) {
					Assert.assertTrue(id == summary.id);
					addSessionEntry(id, new SessionLogEntry(file, summary));

					totalSize += mContext.getFileStreamPath(file).length();
				}
			}
		}

		Utils.logWarning("Total history size: " + totalSize);
	}

	public static void create(Context context) {
		instance = new History(context);
	}

	public SessionLog getCurrentSession() {
		return mCurrentSession;
	}

	public synchronized void setCurrentSession(SessionLog log) {
		mCurrentSession = log;
	}

	/**
	 * Returns a new list in the HashMap's iteration order, so the sessions are not ordered by date
	 * or id.
	 */
	public synchronized ArrayList<SessionSummary> getSessionsList() {
		ArrayList<SessionSummary> res = new ArrayList<SessionSummary>(mSessionFiles.size());
		for (SessionLogEntry entry : mSessionFiles.values()) {
			res.add(entry.summary);
		}
		return res;
	}

	/**
	 * Blocks the caller until the session is loaded; returns null when the id is unknown, and the
	 * loaded log, or null on a read error, once fetching ends (or null when the wait is
	 * interrupted).
	 */
	public SessionLog getSession(long id) {
		final SessionFetcher fetcher = fetchSession(id);
		if (fetcher == null) {
			return null;
		}

		// Holding the fetcher's lock from the isFinished check until wait releases it means
		// SessionFetcher.run can't call its listeners in between, so the notify can't be missed.
		synchronized (fetcher) {
			if (fetcher.isFinished()) {
				return fetcher.getSessionLog();
			}

			fetcher.addListener(new SessionFetcher.Listener() {
				@Override
				public void onFinished() {
					fetcher.notifyAll();
				}
			});

			try {
				fetcher.wait();
			} catch (InterruptedException e) {
				Utils.logException("Waiting for session failed: ", e);
				// The caller's thread keeps its interrupt; the unfinished log gives null.
				Thread.currentThread().interrupt();
			}

			return fetcher.getSessionLog();
		}
	}

	/**
	 * Returns null for an unknown id, the cached fetcher if there is one, or else a new fetcher
	 * queued on mExecutor; callers either add a listener to it or use getSession to wait.
	 */
	public synchronized SessionFetcher fetchSession(final long id) {
		if (!mSessionFiles.containsKey(id)) {
			return null;
		}

		if (mFetchers.containsKey(id)) {
			return mFetchers.get(id);
		}

		SessionLogEntry entry = mSessionFiles.get(id);
		final SessionFetcher newFetcher = new SessionFetcher(id, mContext.getFileStreamPath(entry.filename));
		// Registered before the fetcher is submitted, so it is sure to fire when loading ends.
		newFetcher.addListener(new SessionFetcher.Listener() {
			@Override
			public void onFinished() {
				synchronized (History.this) {
					Assert.assertTrue(newFetcher.isFinished());

					// An unreadable file is dropped from the map, the totals and the disk, so the
					// next fetch for this id returns null.
					if (newFetcher.isError()) {
						removeSessionEntry(id);
						return;
					}

					final SessionLog sessionLog = newFetcher.getSessionLog();
					boolean hasModifications = false;
					// A hand that neither ended nor was marked disconnected was cut off when
					// recording stopped. It is flagged now, and the file is rewritten once.
					for (HandLog log : sessionLog.hands) {
						if (!log.hasEnded && !log.isDisconnected) {
							log.isDisconnected = true;
							hasModifications = true;
						}
					}

					if (hasModifications) {
						// The save works on a clone so it can run without the lock while the
						// loaded log stays shared with callers.
						final SessionLog clonedSession = (SessionLog)sessionLog.clone();
						mExecutor.submit(new Runnable() {
							@Override
							public void run() {
								saveSession(clonedSession);
							}
						});
					}
				}
			}
		});
		mFetchers.put(id, newFetcher);
		mExecutor.submit(newFetcher);
		return newFetcher;
	}

	/**
	 * Each session's summary counts toward the totals once; the assertion keeps a duplicate id
	 * from being counted twice.
	 */
	private synchronized void addSessionEntry(long id, SessionLogEntry entry) {
		Assert.assertTrue(!mSessionFiles.containsKey(id));
		mSessionFiles.put(id, entry);

		totalHands += entry.summary.totalHands;
		totalDuration += entry.summary.totalDuration;
		totalNetWon += entry.summary.totalNetWon;
	}

	/**
	 * Undoes addSessionEntry, drops any cached fetcher and deletes the file; the id must be
	 * present.
	 */
	private synchronized void removeSessionEntry(long id) {
		Assert.assertTrue(mSessionFiles.containsKey(id));
		final SessionLogEntry entry = mSessionFiles.get(id);
		mSessionFiles.remove(id);
		mFetchers.remove(id);
		totalHands -= entry.summary.totalHands;
		totalDuration -= entry.summary.totalDuration;
		totalNetWon -= entry.summary.totalNetWon;
		mContext.deleteFile(entry.filename);
	}

	/**
	 * Reads only the leading SessionSummary, so listing sessions at startup avoids loading whole
	 * logs; any failure deletes the file and returns null.
	 */
	private SessionSummary readSummary(String filename) {
		try (FileInputStream fis = mContext.openFileInput(filename)) {
			BufferedInputStream bis = new BufferedInputStream(fis);
			ObjectInputStream is = new ObjectInputStream(bis);
			SessionSummary result = (SessionSummary) is.readObject();
			is.close();

			return result;
		} catch (Exception e) {
			Utils.logException("Session file: " + filename + " is corrupted...", e);
			mContext.deleteFile(filename);
		}

		return null;
	}

	// NOTE: SessionLog is a cloned object. Does not require any synchronization.
	private void saveSession(SessionLog currentSession) {
		try {
			Date start = new Date();

			// The summary is written before the log because readSummary and SessionFetcher both
			// read the summary first. The new file replaces the session's file only once it is
			// whole, so a failed write leaves the saved session as it was.
			File file = mContext.getFileStreamPath("new-" + currentSession.getFileName());
			try (FileOutputStream fos = new FileOutputStream(file)) {
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				ObjectOutputStream os = new ObjectOutputStream(bos);
				os.writeObject(currentSession.getSummary());
				os.writeObject(currentSession);
				os.close();
			}
			// renameTo reports failure by returning false rather than throwing, so the failure is
			// turned into an exception to reach the cleanup below.
			if (!file.renameTo(mContext.getFileStreamPath(currentSession.getFileName()))) {
				throw new IOException("Could not replace " + currentSession.getFileName());
			}

			Date end = new Date();
			long diff = end.getTime() - start.getTime();
			Utils.logDebug(String.format("saving session (" + currentSession.hands.size() + ") time: %.2fs",
							(float)diff / (float)1000));
		} catch (Exception e) {
			Utils.logException("Session: " + currentSession.id + " did not save properly..", e);
			// Removes the partial temp file so it does not linger.
			mContext.deleteFile("new-" + currentSession.getFileName());
		}
	}

	/**
	 * Must run with the History lock held, as every caller is synchronized, because it reads and
	 * sets mPendingTask. Example: three logHandStage calls before the save thread runs queue one
	 * task, and the clone it takes holds all three stages.
	 */
	private void saveCurrentSession() {
		if (mPendingTask != null) {
			return;
		}

		if (mCurrentSession != null) {
			mPendingTask = new Runnable() {
				@Override
				public void run() {
					SessionLog clonedSession;
					synchronized (History.this) {
						// Cleared before cloning, so a change made after this point queues a fresh
						// save rather than being lost.
						mPendingTask = null;

						Date start = new Date();
						// The live session may have been removed or replaced while the task
						// waited.
						if (mCurrentSession == null) {
							return;
						}
						clonedSession = (SessionLog)mCurrentSession.clone();

						Date end = new Date();
						long diff = end.getTime() - start.getTime();
						Utils.logDebug(
								String.format("cloning session (" + clonedSession.hands.size() + ") time: %.2fs",
										(float)diff / (float)1000));
					}

					// Written outside the lock so logging calls are not held up by disk I/O.
					saveSession(clonedSession);
				}
			};
			mSaveExecutor.submit(mPendingTask);
		}
	}

	public synchronized void removeSession(SessionLog session) {
		removeSessionEntry(session.id);
		// A removed live session is recorded no further, so no later hand or save needs its entry.
		if (mCurrentSession != null && mCurrentSession.id == session.id) {
			mCurrentSession = null;
		}
	}

	/**
	 * Date takes milliseconds, so new Date(id * 1000) reads the id as seconds since the epoch: id
	 * 1000 gives 1,000,000 ms. A finished fetcher wrapping the live log is cached so getSession
	 * returns it without reading the file.
	 */
	public synchronized void logNewSession(String name, long id, long marker, GameType gameType, CashGameInfo cashGameInfo) {
		mCurrentSession = new SessionLog(id, marker, name, new Date(id * 1000), gameType, cashGameInfo);
		mSessionFiles.put(id, new SessionLogEntry(mCurrentSession.getFileName(), mCurrentSession.getSummary()));
		mFetchers.put(id, new SessionFetcher(mCurrentSession));
	}

	/**
	 * Same as the cash game overload, but with sit-and-go info.
	 */
	public synchronized void logNewSession(String name, long id, long marker, GameType gameType, SitAndGoInfo sitAndGoInfo) {
		mCurrentSession = new SessionLog(id, marker, name, new Date(id * 1000), gameType, sitAndGoInfo);
		mSessionFiles.put(id, new SessionLogEntry(mCurrentSession.getFileName(), mCurrentSession.getSummary()));
		mFetchers.put(id, new SessionFetcher(mCurrentSession));
	}

	/**
	 * Rolls the live session back to before handId by removing every hand whose id is at least
	 * handId. For example, hands 5, 6 and 7 with handId 6 leave only hand 5 and take 2 off
	 * totalHands. Net winnings are counted only for non-tournament sessions.
	 */
	public synchronized void updateToHandId(long handId) {
		if (mCurrentSession != null) {
			boolean modifiedHands = false;
			for (Iterator<HandLog> iterator = mCurrentSession.hands.iterator(); iterator.hasNext();) {
				final HandLog handLog = iterator.next();
				if (handLog.id >= handId) {
					iterator.remove();
					if (!mCurrentSession.isTournament()) {
						totalNetWon -= handLog.getHeroNetWon();
					}
					--totalHands;
					modifiedHands = true;
				}
			}
			if (modifiedHands) {
				// The session's old duration is taken out of the total and its recomputed duration
				// put back, so totalDuration moves by the difference.
				totalDuration -= mCurrentSession.getDurationSeconds();
				mCurrentSession.updateData();
				totalDuration += mCurrentSession.getDurationSeconds();

				saveCurrentSession();
			}
		}
	}

	/**
	 * Rewinds one hand to just before the given stage by removing every stage whose ordinal is at
	 * least the given one; stages 0, 1 and 2 with stage 1 keep only 0. A stage of Ended is
	 * ignored.
	 */
	public synchronized void updateToStage(long handId, HandStage stage) {
		if (mCurrentSession != null && stage != HandStage.Ended) {
			for (Iterator<HandLog> iterator = mCurrentSession.hands.iterator(); iterator.hasNext();) {
				final HandLog handLog = iterator.next();
				if (handLog.id == handId) {
					if (!mCurrentSession.isTournament()) {
						// The hand's old net is taken out here, and its recomputed net is added
						// back after updateData.
						totalNetWon -= handLog.getHeroNetWon();
					}

					for (Iterator<BettingHistoryLog> hIterator = handLog.stages.iterator(); hIterator.hasNext();) {
						final BettingHistoryLog history = hIterator.next();
						if (history.stage.ordinal() >= stage.ordinal()) {
							hIterator.remove();
						}
					}

					// update this hand!
					handLog.isDisconnected = true;
					handLog.hasEnded = false;
					handLog.updateData();

					if (!mCurrentSession.isTournament()) {
						totalNetWon += handLog.getHeroNetWon();
					}

					saveCurrentSession();
					return;
				}
			}
		}
	}

	/**
	 * Each player must already have a summary from logPlayerBuyIn or logPlayerBuyInInfo, or the
	 * assertion fails. The new hand becomes currentHand, which the per-hand log calls write into
	 * until logHandEnded, logHandCanceled or logDisconnected clears it.
	 */
	public synchronized void logHandStarted(long id,
			GameType gameType, long heroId, Date firstHandDate, PlayerLog[] players, long dealerId) {
		// we must be playing by now...
		if (mCurrentSession != null) {
			++totalHands;
			mCurrentSession.currentHand =
					new HandLog(id, gameType, heroId, firstHandDate, players, dealerId);
			mCurrentSession.hands.add(mCurrentSession.currentHand);

			for (PlayerLog player : players) {
				String playerName = player.name;
				Assert.assertTrue(mCurrentSession.playersMap.containsKey(playerName));
				PlayerSummaryLog log = mCurrentSession.playersMap.get(playerName);
				log.handsPlayedCount++;
			}

			// Only a negative heroId triggers a save here; otherwise the change is written by the
			// next call that saves, such as logHoleCards or logHandStage.
			if (heroId < 0) {
				saveCurrentSession();
			}
		}
	}

	public synchronized void logHoleCards(byte[] holeCards) {
		if (mCurrentSession == null || mCurrentSession.currentHand == null) {
			return;
		}

		// Copied so later changes to the caller's array don't alter the log.
		mCurrentSession.currentHand.cards = holeCards.clone();
		saveCurrentSession();
	}

	public synchronized void logHandStage(HandStage stage, long totalPotChips, byte[] communityCards) {
		if (mCurrentSession == null || mCurrentSession.currentHand == null) {
			return;
		}

		// Actions, showdowns and winnings logged after this go into this stage, the last one in
		// the list.
		mCurrentSession.currentHand.stages.add(
				new BettingHistoryLog(stage, totalPotChips, communityCards));
		saveCurrentSession();
	}

	/**
	 * Finalizes the current hand: marks it ended, stamps the finish time, recomputes hand and
	 * session data, and moves totalDuration by the change in session duration.
	 */
	public synchronized void logHandEnded() {
		if (mCurrentSession == null || mCurrentSession.currentHand == null) {
			return;
		}

		HandLog handLog = mCurrentSession.currentHand;
		handLog.hasEnded = true;
		handLog.finishDate = new Date();

		totalDuration -= mCurrentSession.getDurationSeconds();

		handLog.updateData();
		mCurrentSession.updateData();

		totalDuration += mCurrentSession.getDurationSeconds();

		if (!mCurrentSession.isTournament()) {
			totalNetWon += handLog.getHeroNetWon();
		}

		// Refreshing the entry's summary lets getSessionsList show the new hand count and winnings
		// without a reload.
		SessionLogEntry entry = mSessionFiles.get(mCurrentSession.id);
		entry.summary = mCurrentSession.getSummary();

		// With currentHand cleared, the per-hand log calls do nothing until the next
		// logHandStarted.
		mCurrentSession.currentHand = null;
		saveCurrentSession();
	}

	public synchronized void logHandCanceled() {
		if (mCurrentSession == null || mCurrentSession.currentHand == null) {
			return;
		}

		// Only an unfinished hand is flagged; it leaves currentHand but stays in the session's
		// hand list.
		if (mCurrentSession.currentHand.hasEnded) {
			return;
		}

		mCurrentSession.currentHand.isCancelled = true;
		mCurrentSession.currentHand = null;
		saveCurrentSession();
	}

	public synchronized void logDisconnected() {
		if (mCurrentSession == null || mCurrentSession.currentHand == null) {
			return;
		}

		if (mCurrentSession.currentHand.hasEnded) {
			return;
		}

		// current hand is there but did not end.
		mCurrentSession.currentHand.isDisconnected = true;
		mCurrentSession.currentHand = null;
		saveCurrentSession();
	}

	public synchronized void logPlayerAction(long userId, BettingAction action) {
		logPlayerAction(userId, action, 0);
	}

	/**
	 * Appends to the hand's latest stage, so at least one logHandStage is needed after
	 * logHandStarted, or the get throws IndexOutOfBoundsException. Nothing is saved here; the
	 * change goes out with the next save.
	 */
	public synchronized void logPlayerAction(long userId, BettingAction action, long amount) {
		if (mCurrentSession == null || mCurrentSession.currentHand == null) {
			return;
		}

		final BettingHistoryLog historyLog = mCurrentSession.currentHand.stages.get(
				mCurrentSession.currentHand.stages.size() - 1);
		historyLog.actions.add(
				new BettingActionLog(userId, action, amount));
	}

	public synchronized void logPlayerShowdownAction(long userId, byte[] cards) {
		if (mCurrentSession == null || mCurrentSession.currentHand == null) {
			return;
		}

		final BettingHistoryLog historyLog = mCurrentSession.currentHand.stages.get(
				mCurrentSession.currentHand.stages.size() - 1);
		historyLog.actions.add(
				new ShowdownActionLog(userId, cards));
	}

	/**
	 * Winnings logged without a pot or hand rank record both as 0.
	 */
	public synchronized void logPlayerWinnings(long userId, long amount) {
		logPlayerWinnings(userId, amount, 0, 0);
	}

	public synchronized void logPlayerWinnings(long userId, long amount, long potIndex, long handRank) {
		if (mCurrentSession == null || mCurrentSession.currentHand == null) {
			return;
		}

		final BettingHistoryLog historyLog = mCurrentSession.currentHand.stages.get(
				mCurrentSession.currentHand.stages.size() - 1);
		historyLog.actions.add(
				new WinActionLog(userId, amount, potIndex, handRank));
	}

	/**
	 * Creates a player's summary or overwrites it with the given figures, including the hand
	 * count. For the hero, net won is the stack minus buy-in and rebuys: a stack of 1500 with a
	 * buy-in of 1000 and rebuys of 200 gives 300.
	 */
	public synchronized void logPlayerBuyInInfo(String playerName, boolean isHeroBuyIn, long lastStack,
			long initialBuyIn, int handsCount, int rebuysCount, long totalRebuysAmount) {
		if (mCurrentSession == null) {
			return;
		}

		PlayerSummaryLog log;
		boolean alreadyExist = mCurrentSession.playersMap.containsKey(playerName);
		if (alreadyExist) {
			log = mCurrentSession.playersMap.get(playerName);
		} else {
			log = new PlayerSummaryLog();
		}

		log.name = playerName;
		log.finalStack = lastStack;
		log.handsPlayedCount = handsCount;
		log.initialBuyIn = initialBuyIn;
		log.rebuysCount = rebuysCount;
		log.totalRebuysAmount = totalRebuysAmount;

		if (!alreadyExist) {
			mCurrentSession.playersMap.put(playerName, log);
			mCurrentSession.players.add(log);
		}

		if (isHeroBuyIn) {
			mCurrentSession.setHeroNetWon(lastStack - initialBuyIn - totalRebuysAmount);
		}
	}

	/**
	 * A repeated buy-in for a known player is ignored. Starting finalStack at the buy-in makes the
	 * player's net won 0 until a stack update.
	 */
	public synchronized void logPlayerBuyIn(String playerName, long amount) {
		if (mCurrentSession == null) {
			return;
		}

		if (mCurrentSession.playersMap.containsKey(playerName)) {
			return;
		}

		PlayerSummaryLog playerSummaryLog = new PlayerSummaryLog();
		playerSummaryLog.name = playerName;
		playerSummaryLog.initialBuyIn = amount;
		playerSummaryLog.finalStack = amount;

		mCurrentSession.playersMap.put(playerName, playerSummaryLog);
		mCurrentSession.players.add(playerSummaryLog);
	}

	/**
	 * Only players who never played a hand are removed; anyone who played stays in the summary
	 * after leaving.
	 */
	public synchronized void logPlayerLeft(String playerName) {
		if (mCurrentSession == null) {
			return;
		}

		Assert.assertTrue(mCurrentSession.playersMap.containsKey(playerName));
		PlayerSummaryLog playerSummaryLog = mCurrentSession.playersMap.get(playerName);
		if (playerSummaryLog.handsPlayedCount <= 0) {
			mCurrentSession.playersMap.remove(playerName);
			mCurrentSession.players.remove(playerSummaryLog);
		}
	}

	/**
	 * The rebuy raises finalStack by the amount paid, so net won does not change: a stack of 1000
	 * and a rebuy of 500 give a stack of 1500 and rebuys of 500.
	 */
	public synchronized void logPlayerRebuy(String playerName, long amount) {
		if (mCurrentSession == null) {
			return;
		}

		Assert.assertTrue(mCurrentSession.playersMap.containsKey(playerName));
		PlayerSummaryLog playerSummaryLog = mCurrentSession.playersMap.get(playerName);
		++playerSummaryLog.rebuysCount;
		playerSummaryLog.totalRebuysAmount += amount;
		playerSummaryLog.finalStack += amount;

		saveCurrentSession();
	}

	public synchronized void logPlayerStack(String playerName, long stack, boolean isHero) {
		if (mCurrentSession == null) {
			return;
		}

		Assert.assertTrue(mCurrentSession.playersMap.containsKey(playerName));
		PlayerSummaryLog playerSummaryLog = mCurrentSession.playersMap.get(playerName);
		if (isHero) {
			// Taken before finalStack is overwritten below; a stack going from 1500 to 1200
			// subtracts 300 from the hero's net won.
			long diff = stack - playerSummaryLog.finalStack;
			mCurrentSession.setHeroNetWon(mCurrentSession.getHeroNetWon() + diff);
		}
		playerSummaryLog.finalStack = stack;
	}

	/**
	 * Sets the session's own finishing place; no save is queued.
	 */
	public synchronized void logFinishingPosition(long position) {
		if (mCurrentSession == null) {
			return;
		}
		
		mCurrentSession.place = position;
	}

	public synchronized void logFinishingPosition(String playerName, long position) {
		if (mCurrentSession == null) {
			return;
		}

		Assert.assertTrue(mCurrentSession.playersMap.containsKey(playerName));
		PlayerSummaryLog playerSummaryLog = mCurrentSession.playersMap.get(playerName);
		playerSummaryLog.place = position;
		saveCurrentSession();
	}

}
