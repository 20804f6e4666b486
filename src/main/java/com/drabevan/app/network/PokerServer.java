/*
 * Wraps a native poker server instance and exposes it to clients over TCP. start() creates the
 * native instance once, from a saved GameState or from cash-game or sit-and-go settings, then
 * binds a new listening socket and runs run() on its own thread. run() registers each accepted
 * socket as a PokerConnection with a native-assigned id, and client packets go to the native side.
 * Protected methods such as sendPacket, closeConnection and requestBotAction relay to connections,
 * the bot timer or registered PokerServerListeners. State is shared under this object's lock;
 * stop() and start() may alternate, and close() is final.
 */
package com.drabevan.app.network;

import com.drabevan.app.NativeLib;
import com.drabevan.app.Utils;
import com.drabevan.app.scheduling.SingleThreadExecutor;
import com.drabevan.app.state.CashGameState;
import com.drabevan.app.state.GameState;
import com.drabevan.app.state.SitAndGoState;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.SitAndGoInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class PokerServer implements Runnable, PokerConnection.Listener
{
	/**
	 * Host-facing notifications. onConnectedClientsChanged fires on every add or remove, while
	 * onStarted and onStopped fire from the listening thread.
	 */
	public interface Listener {
		void onCashGameStarted(String gameName, int port, GameType gameType, BettingType bettingType, CashGameInfo cashGameInfo);
		void onSitAndGoStarted(String gameName, int port, GameType gameType, BettingType bettingType, SitAndGoInfo sitAndGoInfo);
		void onStopped();
		void onConnectedClientsChanged(int connectedClients);
	};

	/**
	 * May be null; each notify method checks it first.
	 */
	protected final Listener mListener;
	private final String mName;
	private final GameType mGameType;
	private final BettingType mBettingType;
	private final CashGameInfo mCashGameInfo;
	private final SitAndGoInfo mSitAndGoInfo;
	/**
	 * Non-null only when built from a saved state; start() then rebuilds the native instance from
	 * it and ignores the info objects.
	 */
	private final GameState mSavedState;
	protected final NativeLib mNativeLib = new NativeLib();
	/**
	 * Native handle. 0 means none exists yet; start() creates it once and reuses it across
	 * stop/start cycles, and closeInstance() destroys it and resets it to 0.
	 */
	protected long mServerInstance;
	/**
	 * Once set, it is never cleared, and almost every method turns into a no-op.
	 */
	protected boolean mIsClosed;
	/**
	 * Replaced on each start(), so the port can change after a restart; null before the first
	 * start().
	 */
	protected HostInfo mHostInfo;
	protected ServerSocket mSocket;
	/**
	 * Non-null exactly while listening; stopListening() nulls it, and run() compares it with the
	 * current thread to spot a restart.
	 */
	protected Thread mThread;
	private long mStartTime;
	/**
	 * Keyed by native-assigned client id. Hashtable guards single calls, but check-then-act
	 * sequences rely on the server lock.
	 */
	protected final Hashtable<Long, PokerConnection> mClients = new Hashtable<Long, PokerConnection>();
	/**
	 * A set, so adding the same listener twice has no extra effect; emptied by close().
	 */
	protected final HashSet<PokerServerListener> mEventListeners = new HashSet<PokerServerListener>();

	/**
	 * Runs on the listening thread once the socket exists. The cash callback is chosen whenever
	 * mCashGameInfo is set, which the sit-and-go constructors never do.
	 */
	protected void onStarted() {
		if (mListener != null) {
			if (mCashGameInfo != null) {
				mListener.onCashGameStarted(mName, mSocket.getLocalPort(), mGameType, mBettingType, mCashGameInfo);
			} else {
				mListener.onSitAndGoStarted(mName, mSocket.getLocalPort(), mGameType, mBettingType, mSitAndGoInfo);
			}
		}
	}

	protected void onStopped() {
		if (mListener != null) {
			mListener.onStopped();
		}
	}

	protected void onConnectedClientsChanged(int count) {
		if (mListener != null) {
			mListener.onConnectedClientsChanged(count);
		}
	}

	/**
	 * Blinds and buy-in from the saved state become the CashGameInfo reported to the listener, and
	 * the state itself seeds the native instance in start().
	 */
	public PokerServer(Listener listener, CashGameState cashGameState) {
		mListener = listener;
		mName = cashGameState.serviceName;
		mGameType = GameType.convert(cashGameState.gameType);
		mBettingType = BettingType.convert(cashGameState.bettingType);
		mCashGameInfo = new CashGameInfo(cashGameState.blinds, cashGameState.buyIn);
		mSitAndGoInfo = null;
		mSavedState = cashGameState;
		Utils.logDebug("PokerServer.ctor()");
	}

	/**
	 * start() casts the saved state back to SitAndGoState when its isTournament flag is set.
	 */
	public PokerServer(Listener listener, SitAndGoState sitAndGoState) {
		mListener = listener;
		mName = sitAndGoState.serviceName;
		mGameType = GameType.convert(sitAndGoState.gameType);
		mBettingType = BettingType.convert(sitAndGoState.bettingType);
		mCashGameInfo = null;
		mSitAndGoInfo = new SitAndGoInfo(sitAndGoState.startingStack, sitAndGoState.interval);
		mSavedState = sitAndGoState;
		Utils.logDebug("PokerServer.ctor()");
	}

	/**
	 * start() uses sitAndGoInfo when it is non-null and falls back to the cash-game fields
	 * otherwise.
	 */
	protected PokerServer(Listener listener, String name, GameType gameType, BettingType bettingType, CashGameInfo cashGameInfo, SitAndGoInfo sitAndGoInfo) {
		mListener = listener;
		mName = name;
		mGameType = gameType;
		mBettingType = bettingType;
		mSavedState = null;
		mCashGameInfo = cashGameInfo;
		mSitAndGoInfo = sitAndGoInfo;
		Utils.logDebug("PokerServer.ctor()");
	}

	public long getStartTime() {
		return mStartTime;
	}

	public synchronized void addListener(PokerServerListener listener) {
		mEventListeners.add(listener);
	}

	public synchronized void removeListener(PokerServerListener listener) {
		mEventListeners.remove(listener);
	}

	/**
	 * Listeners run while the server lock is held; the lock is reentrant, so they may call back
	 * into this server on the same thread.
	 */
	protected synchronized void onRequestRebuyAccept(long client, String playerName, long rebuyAmount, long cashAmount) {
		for (PokerServerListener listener : mEventListeners) {
			listener.onRequestRebuyAccept(client, playerName, rebuyAmount, cashAmount);
		}
	}

	protected synchronized void onCancelRebuyRequest(long client) {
		for (PokerServerListener listener : mEventListeners) {
			listener.onCancelRebuyRequest(client);
		}
	}

	protected synchronized void onCanStartNewHand(boolean canStart) {
		for (PokerServerListener listener : mEventListeners) {
			listener.onCanStartNewHand(canStart);
		}
	}

	protected synchronized void onCanCancelHand(boolean canCancel) {
		for (PokerServerListener listener : mEventListeners) {
			listener.onCanCancelHand(canCancel);
		}
	}

	/**
	 * The containment check stops double reporting: disconnectClient and closeConnection remove
	 * the id before closing, so the onClosed that follows skips the native notification.
	 */
	@Override
	public synchronized void onClosed(PokerConnection connection) {
		if (!isClosed()) {
			Utils.logVerbose("PokerServer.onClosed(" + connection.getId() + ")");
			if (mClients.containsKey(connection.getId())) {
				removeClient(connection.getId());
				mNativeLib.clientDisconnected(mServerInstance, connection.getId());
			}
		}
	}

	/**
	 * Packets arriving while stopped, or from ids already removed, are dropped. A nonzero native
	 * result drops the client and tells the native side.
	 */
	@Override
	public synchronized void onPacketReceived(PokerConnection connection, byte[] packet) {
		if (!isClosed()) {
			Utils.logVerbose("PokerServer.onPacketReceived(" + connection.getId() + ", " + packet.length + ")");
			if (isRunning() && mClients.containsKey(connection.getId())) {
				int res = mNativeLib.processClientPacket(mServerInstance, connection.getId(), packet);
				if (res != 0) {
					Utils.logError("NativeLib.processClientPacket() failed [" + res + "] - disconnecting client");
					disconnectClient(connection.getId());
				}
			}
		}
	}

	public int getPort() {
		return mHostInfo.getPort();
	}

	public HostInfo getHostInfo() {
		return mHostInfo;
	}

	public synchronized boolean isRunning() {
		return mThread != null;
	}

	public synchronized boolean isClosed() {
		return mIsClosed;
	}

	public String getName() {
		return mName;
	}

	public PokerServer(Listener listener, String name, GameType gameType, BettingType bettingType, CashGameInfo cashGameInfo) {
		this(listener, name, gameType, bettingType, cashGameInfo, null);
	}

	public PokerServer(Listener listener, String name, GameType gameType, BettingType bettingType, SitAndGoInfo sitAndGoInfo) {
		this(listener, name, gameType, bettingType, null, sitAndGoInfo);
	}

	/**
	 * Does nothing after close() and warns if already running. Throws if native creation fails or
	 * the socket cannot be bound.
	 */
	public synchronized void start() throws Exception {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.start()");
			if (isRunning()) {
				Utils.logWarning("Cannot start: server already running");
			} else {
				// Only the first start() creates the instance; later starts reuse it and resume a
				// game that stop() paused.
				if (mServerInstance == 0) {
					if (mSavedState != null) {
						mServerInstance = mSavedState.isTournament
							? mNativeLib.createSitAndGoServerFromState(this, (SitAndGoState)mSavedState)
							: mNativeLib.createCashGameServerFromState(this, mSavedState);
					} else if (mSitAndGoInfo != null) {
						mServerInstance = mNativeLib.createSitAndGoServer(this,
							mSitAndGoInfo.startingStack,
							mSitAndGoInfo.interval,
							mGameType.ordinal(),
							mBettingType.ordinal());
					} else {
						mServerInstance = mNativeLib.createCashGameServer(this,
							mCashGameInfo.sb,
							mCashGameInfo.bb,
							mCashGameInfo.ante,
							mCashGameInfo.minBuyIn,
							mCashGameInfo.maxBuyIn,
							mGameType.ordinal(),
							mBettingType.ordinal());
					}
					// A zero handle is the native side's failure signal; mServerInstance stays 0,
					// so a later start() retries creation.
					if (mServerInstance == 0) {
						throw new Exception("Could not create native server instance");
					}
					// Read only on creation, so restarts keep the first start time.
					mStartTime = NativeLib.getStartTime(mServerInstance);
				} else if (shouldResumeAfterRestart) {
					// Cleared before resuming, so a game is resumed at most once per pause.
					this.shouldResumeAfterRestart = false;
					this.resumeGame();
				}
				// Port 0 lets the OS pick a free port, and no bind address means the wildcard
				// address, which is what mHostInfo records.
				mSocket = new ServerSocket(0);
				mHostInfo = new HostInfo(mSocket.getInetAddress().getHostAddress(), mSocket.getLocalPort());
				mThread = new Thread(this, "PokerServer");
				mThread.start();
			}
		}
	}

	// set when stop() paused a running game, so the next start() resumes it
	boolean shouldResumeAfterRestart = false;

	/**
	 * The clients are dropped once the lock is let go: each connection's close() waits for its
	 * reader thread, which may be waiting for the lock to hand in a packet. That packet is then
	 * dropped, as the server no longer runs.
	 */
	public void stop() {
		// pauseAndStopListening() returns false when already stopped or closed, so a repeated
		// stop() leaves the clients alone.
		if (pauseAndStopListening()) {
			disconnectAllClients();
		}
	}

	private synchronized boolean pauseAndStopListening() {
		if (!isClosed() && isRunning()) {
			Utils.logDebug("PokerServer.stop()");
			// The game is paused only if one is running, and the flag records that for the next
			// start().
			if(mNativeLib.isGameRunning(mServerInstance)) {
				shouldResumeAfterRestart = true;
				this.pauseGame();
			}
			stopListening();
			return true;
		}
		return false;
	}

	/**
	 * As in stop(), the clients are dropped once the lock is let go. The server is closed by then,
	 * so their packets and onClosed callbacks are ignored.
	 */
	public void close() {
		closeInstance();
		disconnectAllClients();
	}

	/**
	 * Safe to call more than once. Listening stops before the native instance is destroyed, and
	 * mIsClosed is set last under the same lock.
	 */
	private synchronized void closeInstance() {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.close()");
			if (isRunning()) {
				stopListening();
			}
			// After this, mServerInstance is 0 again.
			if (mServerInstance > 0) {
				mNativeLib.destroyServer(mServerInstance);
				mServerInstance = 0;
			}
			// Only the native instance asks for bot actions, so nothing schedules on the timer
			// once it is gone.
			mTimer.cancel();
			mEventListeners.clear();
			mIsClosed = true;
		}
	}

	public synchronized void killHand(long playerId) {
		if (!isClosed()) {
			mNativeLib.killHand(mServerInstance, playerId);
		}
	}

	public synchronized void kickPlayer(long playerId) {
		if (!isClosed()) {
			mNativeLib.kickPlayer(mServerInstance, playerId);
		}
	}

	/**
	 * Not synchronized itself: run(), onClosed, disconnectClient and closeConnection call the add
	 * and remove helpers with the server lock held.
	 */
	protected void addClient(long id, PokerConnection client) {
		Utils.logInfo("[" + id + "] Client added");
		mClients.put(id, client);
		onConnectedClientsChanged(mClients.size());
	}

	protected void removeClient(long id) {
		Utils.logInfo("[" + id + "] Client removed");
		mClients.remove(id);
		onConnectedClientsChanged(mClients.size());
	}

	/**
	 * The native side is told even if the id is unknown. The client is removed before close(), so
	 * its onClosed callback finds nothing left to report.
	 */
	protected void disconnectClient(long id) {
		Utils.logInfo("[" + id + "] Client disconnected");
		PokerConnection client = getClientConnection(id);
		mNativeLib.clientDisconnected(mServerInstance, id);
		if (client != null) {
			removeClient(id);
			client.close();
		}
	}

	/**
	 * Interrupting alone does not unblock accept(); closing the socket makes accept() throw, which
	 * ends the loop in run(). Callers hold the lock and have checked isRunning(), so mThread is
	 * non-null here.
	 */
	protected void stopListening() {
		Utils.logVerbose("PokerServer.stopListening()");
		mThread.interrupt();
		mThread = null;
		try {
			mSocket.close();
		} catch (IOException ex) {
			Utils.logException("Error while closing server socket:", ex);
		}
	}

	/**
	 * Called by stop() and close() without the lock, so connection close() calls can wait for
	 * reader threads that need the lock.
	 */
	protected void disconnectAllClients() {
		Utils.logVerbose("PokerServer.disconnectAllClients()");
		// A copy is walked, as onClosed removes each client while the server is not closed (and
		// then tells the native side); clearing drops what is left.
		for (PokerConnection client : mClients.values().toArray(new PokerConnection[0])) {
			client.close();
		}
		mClients.clear();
	}

	/**
	 * Returns null, after logging a warning, for unknown ids; callers treat that as a no-op or -1.
	 */
	protected PokerConnection getClientConnection(long id) {
		PokerConnection client = mClients.get(id);
		if (client == null) {
			Utils.logWarning("Cannot find client: " + id);
		}
		return client;
	}

	/**
	 * Nonzero native results are only logged; the caller gets no error.
	 */
	public synchronized void addBot(long seatId, long chipsInBlinds) {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.addBot(" + seatId + ", " + chipsInBlinds + ")");
			int res = mNativeLib.addBot(mServerInstance, seatId, chipsInBlinds);
			if (res != 0) {
				Utils.logError("PokerServer.addBot(" + seatId + ", " + chipsInBlinds + ") failed: " + res);
			}
		}
	}

	public synchronized void addBotWithName(long seatId, long chipsInBlinds, String botName) {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.addBotWithName(" + seatId + ", " + chipsInBlinds + ", " + botName + ")");
			int res = mNativeLib.addBotWithName(mServerInstance, seatId, chipsInBlinds, botName);
			if (res != 0) {
				Utils.logError("PokerServer.addBotWithName(" + seatId + ", " + chipsInBlinds + ", " + botName + ") failed: " + res);
			}
		}
	}

	/**
	 * Runs on the timer thread or the shared executor and takes the server lock there; a task that
	 * fires after close() does nothing.
	 */
	public synchronized void performBotAction() {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.performBotAction()");
			int res = mNativeLib.performBotAction(mServerInstance);
			if (res != 0) {
				Utils.logError("PokerServer.performBotAction() failed: " + res);
			}
		}
	}

	/**
	 * Returns the native code, 0 meaning success, or -1 once closed; the other int-returning game
	 * controls follow the same convention.
	 */
	public synchronized int pauseGame() {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.pauseGame()");
			int res = mNativeLib.pauseGame(mServerInstance);
			if (res != 0) {
				Utils.logError("PokerServer.pauseGame() failed: " + res);
			}
			return res;
		}
		return -1;
	}

	public synchronized int resumeGame() {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.resumeGame()");
			int res = mNativeLib.resumeGame(mServerInstance);
			if (res != 0) {
				Utils.logError("PokerServer.resumeGame() failed: " + res);
			}
			return res;
		}
		return -1;
	}

	public synchronized void setHasAds(boolean hasAds) {
		if (!isClosed()) {
			mNativeLib.setHasAds(mServerInstance, hasAds);
		}
	}

	public synchronized int startNewHandWithDealer(long dealerId) {
		if (!isClosed()) {
			int res = mNativeLib.startNewHandWithDealer(mServerInstance, dealerId);
			if (res != 0) {
				Utils.logError("PokerServer.startNewHand(" + dealerId + ") failed: " + res);
			}
			return res;
		}
		return -1;
	}

	public synchronized int startNewHand() {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.startNewHand()");
			int res = mNativeLib.startNewHand(mServerInstance);
			if (res != 0) {
				Utils.logError("PokerServer.startNewHand() failed: " + res);
			}
			return res;
		}
		return -1;
	}

	public synchronized int cancelCurrentHand() {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.cancelCurrentHand()");
			int res = mNativeLib.cancelCurrentHand(mServerInstance);
			if (res != 0) {
				Utils.logError("PokerServer.cancelCurrentHand() failed: " + res);
			}
			return res;
		}
		return -1;
	}

	public synchronized void acceptRebuy(long client, long cashAmount) {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.acceptRebuy(" + client + ", " + cashAmount + ")");
			int res = mNativeLib.acceptRebuy(mServerInstance, client, cashAmount);
			if (res != 0) {
				Utils.logError("PokerServer.acceptRebuy() failed: " + res);
			}
		}
	}

	public synchronized void rejectRebuy(long client) {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.rejectRebuy(" + client + ")");
			int res = mNativeLib.rejectRebuy(mServerInstance, client);
			if (res != 0) {
				Utils.logError("PokerServer.rejectRebuy() failed: " + res);
			}
		}
	}
	public synchronized boolean canKillHand(long playerId) {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.canKillHand(" + playerId + ")");
			return mNativeLib.canKillHand(mServerInstance, playerId);
		}
		return false;
	}

	public synchronized boolean canKickPlayer(long playerId){
		if (!isClosed()) {
			Utils.logDebug("PokerServer.canKickPlayer(" + playerId + ")");
			return mNativeLib.canKickPlayer(mServerInstance, playerId);
		}
		return false;
	}

	public synchronized boolean canStartNewHand() {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.canStartNewHand()");
			return mNativeLib.canStartNewHand(mServerInstance);
		}
		return false;
	}

	public synchronized boolean isHandInProgress() {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.isHandInProgress()");
			return mNativeLib.isHandInProgress(mServerInstance);
		}
		return false;
	}

	/**
	 * Fills in saveTime and the service name on the native snapshot so it can later seed a new
	 * server; returns null after close().
	 */
	public synchronized GameState getState() {
		if (!isClosed()) {
			Utils.logDebug("PokerServer.saveState()");
			GameState state = NativeLib.getGameState(mServerInstance);
			state.saveTime = new Date();
			state.serviceName = this.mName;
			return state;
		}
		return null;
	}

	/**
	 * Returns -1 for an unknown id, otherwise the connection's own result.
	 */
	protected synchronized int sendPacket(long id, byte[] packet) {
		Utils.logVerbose("PokerServer.sendPacket(" + id + ", " + packet.length + ")");
		PokerConnection connection = getClientConnection(id);
		return connection != null ? connection.sendPacket(packet) : -1;
	}

	/**
	 * The client is removed before close(), so the resulting onClosed does not report the
	 * disconnect back to the native side.
	 */
	protected synchronized void closeConnection(long id) {
		Utils.logDebug("PokerServer.closeConnection(" + id + ")");
		PokerConnection connection = getClientConnection(id);
		if (connection != null) {
			removeClient(id);
			connection.close();
		}
	}

	/**
	 * Each request schedules one performBotAction. With either animation flag set, it goes to the
	 * shared executor with no delay; otherwise it waits 400 ms for an instant action and 1500 ms
	 * for any other.
	 */
	protected synchronized void requestBotAction(boolean instantAction) {
		Utils.logDebug("PokerServer.requestBotAction(" + instantAction + ")");

		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				performBotAction();
			}
		};

		if (Utils.ANIMATION_SPEED || Utils.ANIMATION_OFF) {
			SingleThreadExecutor.instance.submit(timerTask);
		} else {
			mTimer.schedule(timerTask, instantAction ? 400 : 1500);
		}
	}

	/**
	 * One timer thread per server, created with the object. close() cancels it, which ends that
	 * thread.
	 */
	private final Timer mTimer = new Timer("PokerServerTimer");

	/**
	 * Logs the flag and forwards it to the listeners; the no-arg canStartNewHand() is the separate
	 * query.
	 */
	protected synchronized void canStartNewHand(boolean canStart) {
		Utils.logDebug("PokerServer.canStartNewHand(" + canStart + ")");
		onCanStartNewHand(canStart);
	}

	protected synchronized void canCancelHand(boolean canCancel) {
		Utils.logDebug("PokerServer.canCancelHand(" + canCancel + ")");
		onCanCancelHand(canCancel);
	}

	protected synchronized void requestRebuyAccept(long client, String playerName, long rebuyAmount, long cashAmount) {
		Utils.logDebug("PokerServer.requestRebuyAccept(" + client + ", " + playerName + ", " + rebuyAmount + ", " + cashAmount + ")");
		onRequestRebuyAccept(client, playerName, rebuyAmount, cashAmount);
	}

	protected synchronized void cancelRebuyRequest(long client) {
		Utils.logDebug("PokerServer.cancelRebuyRequest(" + client + ")");
		onCancelRebuyRequest(client);
	}

	@Override
	public void run() {
		Utils.logDebug("PokerServer.run()");
		onStarted();
		// The interrupt check covers a stopListening() that lands between accept() calls.
		while (!Thread.currentThread().isInterrupted() && !mSocket.isClosed()) {
			try {
				Socket socket = mSocket.accept();
				// Registration takes the server lock so it cannot interleave with the locked part
				// of stop() or close(). The id is added to mClients before the native side hears
				// of it, and before the connection starts reading, so the first packet is accepted.
				// A client accepted just before stop() or close() is closed instead.
				synchronized (this) {
					if (!isClosed() && isRunning()) {
						long id = mNativeLib.assignClientId(mServerInstance);
						PokerConnection connection = new PokerConnection(this, socket, id);
						addClient(connection.getId(), connection);
						mNativeLib.clientConnected(mServerInstance, connection.getId());
						connection.start();
					} else {
						socket.close();
					}
				}
			} catch (IOException ex) {
				// Closing the socket in stopListening() also lands here, ending the loop normally.
				Utils.logDebug("Server thread error: " + ex.getMessage());
				break;
			}
		}
		// stop() is a no-op if stopListening() already ran, because mThread is then null. This
		// covers the case where the loop ended on its own error. After a restart mThread is the
		// new thread, and the restarted server is left running.
		boolean restarted;
		synchronized (this) {
			restarted = mThread != null && mThread != Thread.currentThread();
		}
		if (!restarted) {
			this.stop();
			// Fires once the loop ends, whether through stop(), close() or a socket error, but not
			// when a restart has already replaced this thread.
			onStopped();
		}
		Utils.logDebug("PokerServer.run() ended");
	}
}
