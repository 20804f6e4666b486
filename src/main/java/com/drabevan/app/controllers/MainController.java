/*
 * Connects a socket client, a native packet handler and the table and toolbar controllers for one
 * poker table. Bytes from PokerClient reach processPacket, which feeds them to the native client
 * under this object's monitor; the protected on* handlers take decoded packet fields and submit
 * their work to mProcessPacketsExecutor, and model changes and Listener notices are posted from
 * there to mDispatchQueue. Public request methods check isClosed and then call NativeLib.
 * sendPacket sends bytes and starts a per-sequence-number response timeout, which onResponse
 * clears; once no response is pending, a one-shot ping is scheduled. close() tears everything down
 * and sets mListener to null, which is what marks the controller closed.
 */
package com.drabevan.app.controllers;

import android.content.Context;

import com.drabevan.app.NativeLib;
import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.history.History;
import com.drabevan.app.history.SessionLog;
import com.drabevan.app.models.CardModel;
import com.drabevan.app.models.ChipsModel;
import com.drabevan.app.models.MainModel;
import com.drabevan.app.models.OnPropertyChangedListener;
import com.drabevan.app.models.PlayerModel;
import com.drabevan.app.models.SeatModel;
import com.drabevan.app.models.TableModel;
import com.drabevan.app.models.ToolbarModel;
import com.drabevan.app.network.PokerClient;
import com.drabevan.app.scheduling.DispatchQueue;
import com.drabevan.app.scheduling.DispatchQueueTask;
import com.drabevan.app.scheduling.ProcessPacketExecutor;
import com.drabevan.app.types.ActionData;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.Blinds;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.ClientErrorMessage;
import com.drabevan.app.types.GameState;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandRank;
import com.drabevan.app.types.HandStage;
import com.drabevan.app.types.WinnerData;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.IAmountConverter;
import com.drabevan.app.util.Settings;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import junit.framework.Assert;

/**
 * Owns one native client handle for its whole life. Closed and open differ only by whether
 * mListener is null, so every method guarded by isClosed becomes a no-op once close has run.
 */
public class MainController {

    /**
     * Passed to each sub-controller so they can read resources; also used here for integer
     * resources and error descriptions.
     */
    protected final Context mContext;
    /**
     * Null means closed. Readers copy it into a local before testing it, so a close on another
     * thread between the test and the call cannot cause a NullPointerException. A controller built
     * with a null listener counts as closed from the start.
     */
    protected Listener mListener;

    /**
     * The four listeners are field initializers, so they exist before the constructor hands them
     * to the collaborators it creates.
     */
    protected final PokerClient.Listener mClientListener = new PokerClientListener();
    protected final ToolbarController.Listener mToolbarListener = new ToolbarControllerListener();
    protected final AutoMuckController.Listener mAutoMuckListener = new AutoMuckControllerListener();
    protected final PokeController.Listener mPokeListener = new PokeControllerListener();
    /**
     * Shared by every card model registered through attachCardModelListener; a change to any
     * card's selection refreshes the toolbar, so its buttons follow which hero cards are picked
     * for mucking.
     */
    protected final OnPropertyChangedListener mCardModelListener = new OnPropertyChangedListener() {

        @Override
        public void onPropertyChanged(final String propertyName, final Object value) {
            if (propertyName.equals("IsSelected")) {
                MainController.this.mToolbarController.update();
            }
        }
    };

    protected final PokerClient mClient;
    protected final TableController mTableController;
    protected final ToolbarController mToolbarController;
    protected final AutoMuckController mAutoMuckController;
    protected final PokeController mPokeController;

    protected final TableModel mTableModel;
    protected final ToolbarModel mToolbarModel;
    protected final MainModel mMainModel;
    private final IAmountConverter mAmountConverter;

    /**
     * Queue for model and Listener work posted by the packet handlers; shared with the table and
     * toolbar controllers and closed by close().
     */
    protected final DispatchQueue mDispatchQueue = new DispatchQueue("main-executor");
    /**
     * Each on* handler submits its work here instead of running on the caller's thread. close()
     * submits its tournament-timer cancel here so that it runs after packet tasks already queued,
     * as its comment explains.
     */
    protected final ProcessPacketExecutor mProcessPacketsExecutor = new ProcessPacketExecutor();

    protected final NativeLib mNativeLib = new NativeLib();
    /**
     * Handle from createClient, passed to every native call. close() destroys it, and the isClosed
     * guards keep the public methods from using it afterwards.
     */
    protected final long mClientInstance;

    /**
     * Winners of the pot being paid, keyed by seat id, gathered across onPlayerWonWithHand calls
     * until the last peer arrives and then cleared.
     */
    protected final HashMap<Long, WinnerData> mWinners = new HashMap<>();
    /**
     * Forced bets buffered by onPlayerAction; onHandStage flushes them as blinds at PreFlop, or
     * onHandPots flushes whatever is left as antes.
     */
    protected final ArrayList<ActionData> mPreFlopActions = new ArrayList<>();

    /**
     * Becomes true on the first onPlayerHandInfo; from then on the board mask and hand rank are
     * fixed, and onReady applies the masks only when it is true.
     */
    private boolean mDimCards = false;
    // this keeps track of the highest hand rank rather than the last one
    private HandRank mHandRank = HandRank.None;
    /**
     * Seat id to the hole cards that form that player's hand; each onPlayerHandInfo call replaces
     * the entry for its seat, and onReady passes the whole map to the table controller.
     */
    private final HashMap<Long, boolean[]> mPlayerCardsMask = new HashMap<>();
    /**
     * Null until the first onPlayerHandInfo. onReady reads it only when mDimCards is true, and
     * mDimCards is set in the same block after the array is filled.
     */
    private boolean mBoardCardsMask[];

    /**
     * Volatile because it is written from timer threads, from connectToServer and from the stop
     * and disconnect paths; it turns false while a response is overdue and true again once every
     * pending response has arrived.
     */
    private volatile boolean mRunning;

    /**
     * Runs both the per-packet timeouts and the ping task. close() cancels it, and java.util.Timer
     * throws IllegalStateException on any schedule after cancel.
     */
    protected final Timer mTimer = new Timer("PingTimer");
    /**
     * At most one pending ping; read and written under the mPacketsMap lock. Setting it to null
     * tells a ping task that has already started to skip its ping.
     */
    protected TimerTask mPingTask;
    /**
     * Sequence number to its timeout task; a non-empty map means responses are still pending. Its
     * monitor also guards mPingTask.
     */
    protected final Map<Long, TimerTask> mPacketsMap = new HashMap<>();

    /**
     * Not final because onGameResumed swaps in a new Timer. Code locks on the object currently
     * referenced, so two blocks may hold different locks across a swap.
     */
    protected Timer mTournamentTimer = new Timer("TournamentTimer");

    /**
     * Creates the native client with this controller before any other collaborator, then the
     * socket client and the sub-controllers, which all share mDispatchQueue. The models come from
     * mainModel, so its tableModel and toolbarModel must be set first. Nothing connects until
     * connectToServer.
     */
    public MainController(final Context context, final IAmountConverter amountConverter, final MainModel mainModel, final Listener listener) {
        mContext = context;
        mAmountConverter = amountConverter;
        mMainModel = mainModel;
        mListener = listener;
        mTableModel = mMainModel.tableModel;
        mToolbarModel = mMainModel.toolbarModel;
        mClientInstance = mNativeLib.createClient(this);
        mClient = new PokerClient(mClientListener);
        mTableController = new TableController(mContext, mDispatchQueue, mTableModel);
        mToolbarController = new ToolbarController(mContext, mDispatchQueue, mToolbarListener, mAmountConverter, mMainModel);
        mAutoMuckController = new AutoMuckController(mContext);
        mAutoMuckController.addListener(mAutoMuckListener);
        mPokeController = new PokeController(mContext, mPokeListener);
    }

    /**
     * Callers register each card model whose selection should refresh the toolbar.
     */
    public void attachCardModelListener(final CardModel cardModel) {
        cardModel.addOnPropertyChangedListener(mCardModelListener);
    }

    /**
     * Each of these notifiers copies mListener to a local before the null test, so a concurrent
     * close() cannot null it between test and call. After close they do nothing.
     */
    void onHeroTurn() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.heroTurn();
        }
    }

    void onHeroFolded() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.heroFolded();
        }
    }

    void onHeroDealtIn() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.heroDealtIn();
        }
    }

    void onClientSelectBuyIn(final String errorText) {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientSelectBuyIn(errorText);
        }
    }

    void onClientSelectBuyInCancelled() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientSelectBuyInCancelled();
        }
    }

    void onHandStarted(final boolean updateStats, final boolean heroDealtIn) {
        final Listener listener = mListener;
        if (listener != null) {
            listener.handStarted(updateStats, heroDealtIn);
        }
    }

    void onHandCancelled() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.handCancelled();
        }
    }

    void onHandEnded() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.handEnded();
        }
    }

    void onClientRebuyAccepted() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientRebuyAccepted();
        }
    }

    void onClientRebuyRejected() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientRebuyRejected();
        }
    }

    void onClientRebuyCancelled() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientRebuyCancelled();
        }
    }

    void onClientPoked() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientPoked();
        }
    }

    //This is called when all setup is complete, and the table is ready to be shown
    //Observers of this class should show table when this method is triggered
    void onClientReady() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientReady();
        }
    }

    void onClientGamePaused() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientGamePaused();
        }
    }

    void onClientGameResumed() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientGameResumed();
        }
    }

    void onClientConnected() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientConnected();
        }
    }

    void onClientStopped() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientStopped();
        }
    }

    void onClientError(final String error) {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientError(error);
        }
    }

    void onClientActionError() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientActionError();
        }
    }

    void onClientShowAd(final boolean isExpanded) {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientShowAd(isExpanded);
        }
    }

    void onClientCancelAd() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientCancelAd();
        }
    }

    void onClientSignedIn() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientSignedIn();
        }
    }

    void onClientSignedOut() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clientSignedOut();
        }
    }

    void onWaitingForPacket() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.waitingForPacket();
        }
    }

    void onClearWaitingForPacket() {
        final Listener listener = mListener;
        if (listener != null) {
            listener.clearWaitingForPacket();
        }
    }

    void onRebuyMade(final PlayerModel player, final long rebuy) {
        final Listener listener = mListener;
        if (listener != null) {
            listener.rebuyMade(player, rebuy);
        }
    }

    /**
     * Returns false when closed. Callers that scan seats stop at the first seat for which the
     * listener returns true.
     */
    boolean onPlayerLostConnection(final SeatModel seat) {
        final Listener listener = mListener;
        return listener != null && listener.playerLostConnection(seat);
    }

    boolean onAutoMuckEnded() {
        //If the listener is null, return false
        //If there is a listener, return the result from listener.autoMuckEnded()
        final Listener listener = mListener;
        return listener != null && listener.autoMuckEnded();
    }

    /**
     * A closed controller is one whose listener is null; close() nulls it, and the constructor
     * leaves it null when given no listener.
     */
    public synchronized boolean isClosed() {
        return mListener == null;
    }

    /**
     * True after connectToServer succeeds; false after a stop or disconnect, or while a sent
     * packet's response is overdue.
     */
    public synchronized boolean isRunning() {
        return mRunning;
    }

    /**
     * Compares a seat id with heroId. heroId is -1 after the hero signs out, so no seat matches
     * then.
     */
    protected boolean isCurrent(final long otherId) {
        return mMainModel.heroId == otherId;
    }

    /**
     * Seat ids double as indices into seats. The junit Assert throws AssertionFailedError when the
     * id is out of range, and that error leaves the calling task. onHeroId calls this only for the
     * check.
     */
    private SeatModel getSeatModel(final long seatId) {
        Assert.assertTrue(0 <= seatId && seatId < mTableModel.seats.length);
        return mTableModel.seats[(int) seatId];
    }

    /**
     * Pots are addressed by their index in allPots; the assert checks the upper bound only.
     */
    protected ChipsModel getPotModel(final int potIndex) {
        Assert.assertTrue(potIndex < mTableModel.pots.allPots.length);
        return mTableModel.pots.allPots[potIndex];
    }

    /**
     * Unlike a disconnect, a stop leaves the controller open with its listener: pings stop,
     * mRunning turns false and clientStopped is reported. Ignored once closed.
     */
    private synchronized void handleStopped() {
        if (!isClosed()) {
            mRunning = false;
            stopPings();
            onClientStopped();
        }
    }

    /**
     * The listener is taken before close() sets it to null, so clientClosed still reaches it after
     * close has run. The callback is made outside the monitor (unless the caller holds it, as
     * processPacket does) so a listener that calls back into this controller cannot block on its
     * lock.
     */
    private void handleDisconnected() {
        Listener listener;
        // The closed check and close() run under one lock, so when a packet failure and a socket
        // close both report a disconnect, only the first tears down and notifies.
        synchronized (this) {
            if (isClosed()) {
                return;
            }
            mRunning = false;
            listener = mListener;
            close();
        }

        if (listener != null) {
            listener.clientClosed();
        }
    }

    /**
     *
     * @param host
     * @param port
     * @return true if successful
     */
    public boolean connectToServer(final String host, final int port) {
        // Not synchronized; mRunning is set only when both connect and start succeed. On
        // IOException the socket client is closed and false returned, but the controller itself
        // stays open.
        boolean successful = true;
        Utils.logDebug("MainController.connectToServer()");

        try {
            mClient.connect(host, port);
            mClient.start();
            mRunning = true;
        } catch (IOException e) {
            Utils.logException("Error while connecting:", e);
            mClient.close();
            successful = false;
        }

        return successful;

    }

    /**
     * Steps run in this order under the monitor, so no guarded method or processPacket can run
     * between them: pending timeouts and the ping stop first, then history is detached, the socket
     * client, dispatch queue and table controller close, and the native handle is destroyed.
     * mListener is nulled last, so isClosed stays false until teardown is done. handleDisconnected
     * calls this while already holding the monitor, which Java lets it re-enter.
     */
    public synchronized void close() {
        if (!isClosed()) {
            Utils.logDebug("MainController.close()");

            stopPings();
            // Nothing schedules on the ping timer once the controller is closed.
            mTimer.cancel();
            // Packet tasks still queued may schedule on the tournament timer, so it is cancelled
            // after them.
            mProcessPacketsExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    synchronized (mTournamentTimer) {
                        mTournamentTimer.cancel();
                    }
                }
            });

            // The current history session is dropped; onCashGameInfo or onSitAndGoInfo attach one
            // again for a new connection.
            History.instance.logDisconnected();
            History.instance.setCurrentSession(null);

            mClient.close();
            mDispatchQueue.close();
            mTableController.close();

            // Destroyed only after the socket client is closed, and processPacket cannot run
            // concurrently because both methods hold this monitor.
            mNativeLib.destroyClient(mClientInstance);

            mListener = null;
        }
    }

    /**
     * Cancelling a TimerTask that already ran does nothing harmful. Clearing the map means late
     * responses find no entry, so clearWaitForPacketResponse will not restart pings.
     */
    private void stopPings() {
        synchronized (mPacketsMap) {
            for (final TimerTask task : mPacketsMap.values()) {
                task.cancel();
            }

            //Cancel the current ping task as well
            if (mPingTask != null) {
                mPingTask.cancel();
                mPingTask = null;
            }

            mPacketsMap.clear();
        }
    }

    /**
     * Synchronized so packets go to the native client one at a time and never while close runs.
     * Once closed, received bytes are dropped.
     */
    protected synchronized void processPacket(final byte[] params) {
        if (!isClosed()) {
            Utils.logVerbose("PokerClient.onPacketReceived(" + params.length + ")");
            // A nonzero result from the native parser is treated as fatal. The whole controller is
            // closed rather than the packet being skipped, and the listener hears clientClosed as
            // on a disconnect.
            final int rc = mNativeLib.processServerPacket(mClientInstance, params);
            if (rc != 0) {
                Utils.logError("NativeLib.processServerPacket() failed [" + rc + "] - closing client");
                handleDisconnected();
            }
        }
    }

    /**
     * The request methods below share one shape: ignored after close, and a nonzero native result
     * is only logged, with no retry and no listener notice.
     */
    public synchronized void watchedAd() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.watchedAd()");
            final int rc = mNativeLib.watchedAd(mClientInstance);
            if (rc != 0) {
                Utils.logError("PokerClient.watchedAd() failed: " + rc);
            }
        }
    }

    /**
     * The poke button is hidden only when the native call succeeds, so a failed poke leaves the
     * button in place.
     */
    public synchronized void poke() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.poke()");
            final int rc = mNativeLib.poke(mClientInstance);
            if (rc != 0) {
                Utils.logError("PokerClient.poke() failed: " + rc);
            } else {
                setPokeVisible(false);
            }
        }
    }

    public synchronized void peekCards() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.peekCards()");
            final int rc = mNativeLib.peekCards(mClientInstance);
            if (rc != 0) {
                Utils.logError("PokerClient.peekCards() failed: " + rc);
            }
        }
    }

    public synchronized void hideCards() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.hideCards()");
            final int rc = mNativeLib.hideCards(mClientInstance);
            if (rc != 0) {
                Utils.logError("PokerClient.hideCards() failed: " + rc);
            }
        }
    }

    public synchronized void ping() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.ping()");
            final int rc = mNativeLib.ping(mClientInstance);
            if (rc != 0) {
                Utils.logError("PokerClient.ping() failed: " + rc);
            }
        }
    }

    public synchronized void connect() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.connect()");
            final int rc = mNativeLib.connect(mClientInstance, Utils.ANDROID_ID);
            if (rc != 0) {
                Utils.logError("PokerClient.connect() failed: " + rc);
            }
        }
    }

    /**
     * The name is trimmed, so a null name throws NullPointerException. The native result is not
     * checked here, nor in the sign-out, rebuy, sit-out and seat release methods below.
     */
    public synchronized void signInToCashGame(final long buyIn, final String name) {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.signInToCashGame(" + buyIn + ", " + name + ")");
            mNativeLib.signInToCashGame(mClientInstance, buyIn, name.trim());
        }
    }

    public synchronized void signInToSitAndGo(final String name) {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.signInToSitAndGo(" + name + ")");
            mNativeLib.signInToSitAndGo(mClientInstance, name.trim());
        }
    }

    public synchronized void signOut() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.signOut()");
            mNativeLib.signOut(mClientInstance);
        }
    }

    public synchronized void rebuy(final long buyIn) {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.rebuy()");
            mNativeLib.rebuy(mClientInstance, buyIn);
        }
    }

    public synchronized void cancelRebuy() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.cancelRebuy()");
            mNativeLib.cancelRebuy(mClientInstance);
        }
    }

    public synchronized void sitOut() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.sitOut()");
            mNativeLib.sitOut(mClientInstance);
        }
    }

    public synchronized void returnToPlay() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.returnToPlay()");
            mNativeLib.returnToPlay(mClientInstance);
        }
    }

    /**
     * getSeatModel checks the id before anything is sent. The seat is marked reserved through the
     * packet executor, behind earlier packet work, before the request goes out; if the server
     * refuses, onReserveSeatError calls revertState.
     */
    public synchronized void reserveSeat(final long seatId) {
        if (!isClosed()) {
            final SeatModel seat = getSeatModel(seatId);
            mProcessPacketsExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    mTableController.reserveSeat(seat, true);
                }
            });
            Utils.logDebug("PokerClient.reserveSeat(" + seatId + ")");
            mNativeLib.reserveSeat(mClientInstance, seatId);
        }
    }

    public synchronized void releaseSeat() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.releaseSeat()");
            mNativeLib.releaseSeat(mClientInstance);
        }
    }

    public synchronized void show() {
        if (!isClosed()) {
            Utils.logDebug("PokerClient.show()");
            // The current hand id goes with the request, so it refers to the hand the table model
            // shows.
            final int rc = mNativeLib.showCards(mClientInstance, mTableModel.handId);
            if (rc != 0) {
                Utils.logError("PokerClient.show() failed: " + rc);
            }
        }
    }

    /**
     * The hero's action is applied to the table and toolbar through the packet executor before the
     * request is sent, and revertState undoes it on error. The native side receives
     * action.ordinal(), so reordering BettingAction changes the value sent.
     */
    public synchronized void makeBettingAction(final BettingAction action, final long amount) {
        if (!isClosed()) {
            mProcessPacketsExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    mTableController.makeHeroLocalAction();
                    mToolbarController.update();
                }
            });
            Utils.logDebug("PokerClient.makeBettingAction(" + action + ", " + amount + ")");
            // Fold, Check and Call must carry 0 and Bet and Raise a positive amount; for example
            // (Call, 50) or (Raise, 0) fails the assertion, as does any other action.
            switch (action) {
                case Fold:
                case Check:
                case Call:
                    Assert.assertTrue(amount == 0);
                    break;
                case Bet:
                case Raise:
                    Assert.assertTrue(amount > 0);
                    break;
                default:
                    Assert.assertTrue(false);
                    break;
            }
            // A fold also moves the hero's cards to the folded state at once, without waiting for
            // the server's action packet.
            if (action == BettingAction.Fold) {
                mProcessPacketsExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        mTableController.foldCards(mTableModel.heroSeatModel, true);
                        mTableController.showFoldedCards();
                    }
                });
            }
            final int rc = mNativeLib.makeAction(mClientInstance, mTableModel.handId, action.ordinal(), amount);
            if (rc != 0) {
                Utils.logError("PokerClient.makeBettingAction(" + action + ", " + amount + ") failed: " + rc);
            }
        }
    }

    /**
     * Always sends 0, so only Fold, Check and Call pass the amount assertion; Bet or Raise here
     * would fail it.
     */
    public synchronized void makeBettingAction(final BettingAction action) {
        if (!isClosed()) {
            makeBettingAction(action, 0);
        }
    }

    /**
     * Any auto-muck countdown is cancelled first, even when nothing is sent. The request goes out
     * only while the hero's player has not acted, and it needs a seated hero.
     */
    public synchronized void muck(final boolean[] selectedCards) {
        if (!isClosed()) {
            //Cancel auto muck
            mAutoMuckController.cancel();
            if (!mTableModel.heroSeatModel.player.hasActed) {
                mTableController.muckCards();
                mToolbarController.update();
                Utils.logDebug("PokerClient.muck()");

                // All flags are ANDed. [true, true] shows the whole hand through showCards; [true,
                // false] sends that mask through muckCards. An empty array leaves the flag true
                // and shows cards.
                boolean showAllCards = true;
                for (final boolean card : selectedCards) {
                    showAllCards &= card;
                }

                int rc;
                if (showAllCards) {
                    rc = mNativeLib.showCards(mClientInstance, mTableModel.handId);
                } else {
                    rc = mNativeLib.muckCards(mClientInstance, mTableModel.handId, selectedCards);
                }
                if (rc != 0) {
                    Utils.logError("PokerClient.muck() failed: " + rc);
                }
            }
        }
    }

    /**
     * Builds the mask from each hero card's isSelected flag, which the card listener also tracks;
     * the nested call re-enters this monitor.
     */
    public synchronized void muck() {
        if (!isClosed()) {
            final boolean[] selectedCards = new boolean[mTableModel.heroCards.length];
            for (int i = 0; i < mTableModel.heroCards.length; ++i) {
                selectedCards[i] = mTableModel.heroCards[i].isSelected;
            }
            muck(selectedCards);
        }
    }

    /**
     * Not synchronized and not guarded, so it also cancels the countdown after close.
     */
    public void stopAutoMuck() {
        mAutoMuckController.cancel();
    }

    protected void setPokeVisible(final boolean visible) {
        mToolbarModel.showPokeButton = visible;
        mToolbarController.update(true);
    }

    /**
     * The poke countdown starts only while the hero is seated and playing.
     */
    protected void startPokeTimer() {
        if (mTableModel.heroSeatModel != null && mTableModel.heroSeatModel.player.isPlaying) {
            mPokeController.start();
        }
    }

    /**
     * Called from sendPacket with mPacketsMap already held. A pending ping is cancelled because a
     * response is now awaited; clearWaitForPacketResponse schedules a new one once all responses
     * are in.
     */
    private void waitForPacketResponse(final long sequenceNumber) {
        synchronized (mPacketsMap) {
            // Fires after PACKET_WAIT_TIME milliseconds. If the response has not cleared the
            // entry, the listener hears waitingForPacket and mRunning turns false. The entry stays
            // in the map, so a late response still clears it and restores the running state.
            final TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    synchronized (mPacketsMap) {
                        if (mPacketsMap.containsKey(sequenceNumber)) {
                            MainController.this.onWaitingForPacket();
                            mRunning = false;
                        }
                    }
                }
            };

            if (mPingTask != null) {
                mPingTask.cancel();
                mPingTask = null;
            }

            mPacketsMap.put(sequenceNumber, task);
            mTimer.schedule(task, mContext.getResources().getInteger(R.integer.PACKET_WAIT_TIME));
        }
    }

    /**
     * Unknown sequence numbers are ignored. For example, with 7 and 8 pending, a response to 7
     * only removes its timeout; the response to 8 empties the map, reports clearWaitingForPacket,
     * restores mRunning and schedules one ping after PING_WAIT_TIME.
     */
    private void clearWaitForPacketResponse(final long sequenceNumber) {
        synchronized (mPacketsMap) {
            if (mPacketsMap.containsKey(sequenceNumber)) {
                final TimerTask task = mPacketsMap.get(sequenceNumber);
                task.cancel();
                mPacketsMap.remove(sequenceNumber);

                if (mPacketsMap.isEmpty()) {
                    MainController.this.onClearWaitingForPacket();
                    mRunning = true;

                    if (!Settings.instance.isOn(R.string.pref_disable_ping)) {
                        // A one-shot ping: the next one is scheduled only when a later round of
                        // responses empties the map again.
                        mPingTask = new TimerTask() {
                            @Override
                            public void run() {
                                // Takes the controller monitor before mPacketsMap, then checks
                                // mPingTask, so a ping stopped by stopPings or
                                // waitForPacketResponse after this task began running sends
                                // nothing.
                                synchronized (MainController.this) {
                                    synchronized (mPacketsMap) {
                                        if (mPingTask != null) {
                                            MainController.this.ping();
                                        }
                                    }
                                }
                            }
                        };

                        mTimer.schedule(mPingTask, mContext.getResources().getInteger(R.integer.PING_WAIT_TIME));
                    }
                }
            }
        }
    }

    /**
     * Undoes the table controller's local, not-yet-confirmed actions and, on the dispatch queue,
     * resets the sit-out checkbox from the player model. Used by the error handlers and when a
     * hand stops being in progress.
     */
    private void revertState() {
        mTableController.revertLocalActions();
        mToolbarController.update();

        final DispatchQueueTask sitOutTask = new DispatchQueueTask() {
            @Override
            public void run() {
                if (mTableModel.heroSeatModel != null) {
                    mToolbarModel.setSitOutChecked(mTableModel.heroSeatModel.player.isSittingOut);
                }
            }
        };
        mDispatchQueue.postAction(sitOutTask);
    }

    /**
     * Undoes the refused action before telling the listener, so the listener sees the restored
     * state.
     */
    protected void onActionError() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                revertState();
                MainController.this.onClientActionError();
            }
        });
    }

    /**
     * Reverts the local reservation; the listener hears an error only when the code maps to a
     * message other than None.
     */
    protected void onReserveSeatError(final long code) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                revertState();

                final ClientErrorMessage message = ClientErrorMessage.convert(code);
                if (message != ClientErrorMessage.None) {
                    MainController.this.onClientError(message.toDescription(mContext));
                }
            }
        });
    }

    /**
     * Reports every code, None included, and reverts nothing.
     */
    protected void onErrorMessage(final long code) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final ClientErrorMessage message = ClientErrorMessage.convert(code);
                onClientError(message.toDescription(mContext));
            }
        });
    }

    /**
     * With promptAgain the buy-in prompt reopens carrying the error text; otherwise the error is
     * reported as a plain client error.
     */
    protected void onSignInError(final boolean promptAgain, final long code) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                revertState();

                final ClientErrorMessage message = ClientErrorMessage.convert(code);
                if (promptAgain) {
                    MainController.this.onClientSelectBuyIn(message.toDescription(mContext));
                } else {
                    MainController.this.onClientError(message.toDescription(mContext));
                }
            }
        });
    }

    /**
     * This handler and the game and hand error handlers below only revert local actions; the
     * listener is not told.
     */
    protected void onError() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                revertState();
            }
        });
    }

    protected void onGameError() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                revertState();
            }
        });
    }

    protected void onHandError() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                revertState();
            }
        });
    }

    /**
     * Called with the sequence number of the packet being answered.
     */
    protected void onResponse(final long sequenceNumber) {
        clearWaitForPacketResponse(sequenceNumber);
    }

    /**
     * Returns -1 when closed, without sending; otherwise PokerClient's result, and a timeout is
     * registered only on 0. Sending and registering share the mPacketsMap lock, so a response
     * cleared on another thread waits until its entry exists.
     */
    protected int sendPacket(final long sequenceNumber, final byte[] data) {
        final int result;
        if (isClosed()) {
            result = -1;
        } else {
            synchronized (mPacketsMap) {
                result = mClient.sendPacket(data);
                if (result == 0) {
                    waitForPacketResponse(sequenceNumber);
                }
            }
        }
        return result;
    }

    protected void onConnected(final long apiVersion) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                MainController.this.onClientConnected();
            }
        });
    }

    /**
     * The disconnect is handled on the packet executor, after packet work already queued there.
     */
    protected synchronized void onDisconnected() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                MainController.this.handleDisconnected();
            }
        });
    }

    protected void onSeatReserved(final long seatIndex) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(seatIndex);
                mTableController.reserveSeat(seat);
            }
        });
    }

    protected void onSeatReleased(final long seatIndex) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(seatIndex);
                mTableController.releaseSeat(seat);
            }
        });
    }

    /**
     * The player's seat index is also its id, so isCurrent compares it with heroId. The task
     * acquires seat.lock and, for the hero, the table's startHandLock; both block the executor
     * until a permit is free, and an interrupt skips the rest of the sign-in.
     */
    protected void onPlayerSignedIn(final long seatIndex,
                                    final long stack,
                                    final String name) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final PlayerModel player = new PlayerModel(seatIndex, stack, name);
                final SeatModel seat = getSeatModel(seatIndex);
                final boolean isSignedIn = isCurrent(seatIndex);

                try {
                    seat.lock.acquire();
                    seat.releasePlayingLock();

                    History.instance.logPlayerBuyIn(name, stack);

                    // For the hero: the seat becomes heroSeatModel, the table is rearranged around
                    // it, seat clicks are disabled and the toolbar takes the player's sit-out
                    // state.
                    if (isSignedIn) {
                        mMainModel.tableModel.startHandLock.acquire();
                        mTableModel.heroSeatModel = seat;
                        mTableModel.heroSeatModel.player = player;

                        final DispatchQueueTask signInTask = new DispatchQueueTask() {
                            @Override
                            public void run() {
                                MainController.this.onClientSignedIn();
                            }
                        };
                        mDispatchQueue.postAction(signInTask);

                        mTableController.disableSeatClicks();
                        mTableController.takeSeat(seat, player, true);
                        mTableController.rearrangeTable(seatIndex);
                        mToolbarModel.setSitOutChecked(player.isSittingOut);
                        mToolbarController.update(true);
                    } else {
                        mTableController.takeSeat(seat, player, false);
                    }
                } catch (final InterruptedException e) {
                    Utils.logException("Error while acquiring seat lock:", e);
                }
            }
        });
    }

    /**
     * The seat is released before the playing lock is taken. The player's name is logged before
     * leaveSeat, while the seat still holds the player.
     */
    protected void onPlayerSignedOut(final long seatIndex) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(seatIndex);
                mTableController.releaseSeat(seat);

                try {
                    seat.acquirePlayingLock();

                    History.instance.logPlayerLeft(seat.player.name);

                    // Hero sign-out resets heroId to -1 and heroSeatModel to null, so later
                    // isCurrent checks match no seat, and seat clicks are enabled again.
                    if (isCurrent(seatIndex)) {
                        mTableController.moveHeroCardsToRegularPosition(seat);
                        mTableModel.heroSeatModel = null;
                        mMainModel.heroId = -1;

                        final DispatchQueueTask signOutTask = new DispatchQueueTask() {
                            @Override
                            public void run() {
                                MainController.this.onClientSignedOut();
                            }
                        };
                        mDispatchQueue.postAction(signOutTask);

                        mToolbarController.update(true);
                        mTableController.leaveSeat(seat, true);
                        mTableController.enableSeatClicks();
                    } else {
                        mTableController.leaveSeat(seat, false);
                    }
                } catch (final InterruptedException e) {
                    Utils.logException("Error while acquiring seat playing lock:", e);
                }
            }
        });
    }

    /**
     * A null error text asks for a buy-in without any error message.
     */
    protected void onSelectBuyIn() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                MainController.this.onClientSelectBuyIn(null);
            }
        });
    }

    protected void onSelectBuyInCancelled() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                MainController.this.onClientSelectBuyInCancelled();
            }
        });
    }

    /**
     * Both paths log the rebuy as the new stack minus the seat's stack. The hero's task runs
     * directly, before updateStack, so it reads the old stack: 200 becoming 500 logs 300. Other
     * players' tasks go through the dispatch queue and report rebuyMade.
     */
    protected void onPlayerRebuy(final long playerId, final long stack) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                final boolean isCurrent = isCurrent(playerId);
                final DispatchQueueTask rebuyTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        if (isCurrent) {
                            MainController.this.onClientRebuyAccepted();
                        } else {
                            MainController.this.onRebuyMade(seat.player, stack);
                        }

                        History.instance.logPlayerRebuy(seat.player.name, stack - seat.player.stack);
                    }
                };
                if (isCurrent) {
                    rebuyTask.run();
                } else {
                    mDispatchQueue.postAction(rebuyTask);
                }
                mTableController.updateStack(seat, stack, isCurrent);
                if (isCurrent) {
                    mToolbarController.update(true);
                }
            }
        });
    }

    protected void onRebuyRejected() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // A host does not hear rebuy rejections.
                if (!mMainModel.isHost) {
                    MainController.this.onClientRebuyRejected();
                }
            }
        });
    }

    protected void onRebuyCancelled() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                MainController.this.onClientRebuyCancelled();
            }
        });
    }

    /**
     * The toolbar's sit-out checkbox follows only the hero's state; every seat's display is
     * updated.
     */
    protected void onPlayerSitOut(final long playerId, final boolean sitOut) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                final boolean isCurrent = isCurrent(playerId);
                if (isCurrent) {
                    mToolbarModel.setSitOutChecked(sitOut);
                }
                mTableController.updateSittingOutState(seat, sitOut, isCurrent);
            }
        });
    }

    /**
     * The poke countdown is cancelled for any disconnect, but the poke button is hidden only if
     * the disconnected seat holds the turn light. The inner call resolves to the SeatModel
     * overload, which asks the listener.
     */
    protected void onPlayerLostConnection(final long playerId) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);

                final DispatchQueueTask playerDisconnectedTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        mPokeController.cancel();
                        if (mTableModel.turnLight.seatModel == seat) {
                            setPokeVisible(false);
                        }

                        seat.player.setIsDisconnected(true);
                        seat.onUpdated();
                        onPlayerLostConnection(seat);
                    }
                };
                mDispatchQueue.postAction(playerDisconnectedTask);
            }
        });
    }

    /**
     * Every reconnect clears the seat's disconnected flag. For the hero, the task restores
     * heroSeatModel and sit-out state, recomputes toCall (current bet 100 minus bet 40 gives 60),
     * sets isHeroTurn if the hero is the current player, and the table is rearranged around the
     * hero's seat. For others, the poke countdown restarts if they hold the turn light.
     */
    protected void onPlayerReconnected(final long playerId) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                final DispatchQueueTask playerReconnectedTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        seat.player.setIsDisconnected(false);
                        seat.onUpdated();
                    }
                };
                mDispatchQueue.postAction(playerReconnectedTask);

                if (isCurrent(playerId)) {
                    final DispatchQueueTask reconnectedTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            mTableModel.heroSeatModel = seat;
                            mToolbarModel.setSitOutChecked(seat.player.isSittingOut);
                            seat.player.toCall = mTableModel.currentBet - seat.player.bet;
                            if (mTableModel.currentPlayer == seat.player) {
                                //since reconnected, client must update isHeroTurn
                                mTableModel.isHeroTurn = true;
                            }
                            if (seat.player.finishPosition > 0) {
                                History.instance.logFinishingPosition(seat.player.finishPosition);
                            }
                        }
                    };
                    mDispatchQueue.postAction(reconnectedTask);

                    mTableController.updateHeroCards(seat);
                    mTableController.hideSeats();
                    mTableController.disableSeatClicks();
                    mTableController.rearrangeTable(playerId, true);
                } else {
                    final DispatchQueueTask reconnectedTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            if (mTableModel.turnLight.seatModel == seat) {
                                startPokeTimer();
                            }
                        }
                    };
                    mDispatchQueue.postAction(reconnectedTask);
                }
            }
        });
    }

    /**
     * getSeatModel only checks that the id is a valid seat index before it becomes heroId.
     */
    protected void onHeroId(final long id) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                getSeatModel(id);
                mMainModel.heroId = id;
            }
        });
    }

    /**
     * On the dispatch queue, the listener hears the resume, then seats are scanned for
     * disconnected players; the scan stops at the first seat for which the listener returns true.
     */
    protected void onGameResumed() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final DispatchQueueTask resumeGameTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        mMainModel.setIsGameRunning(true);
                        onClientGameResumed();
                        for (final SeatModel seat : mTableModel.seats) {
                            final PlayerModel player = seat.player;
                            if (player != null
                                    && player.isDisconnected
                                    && onPlayerLostConnection(seat)) {
                                break;
                            }
                        }
                    }
                };
                mDispatchQueue.postAction(resumeGameTask);

                synchronized (mTournamentTimer) {
                    // A new Timer is created because a cancelled Timer cannot schedule again; the
                    // old one is cancelled first, as it may never have been (the first timer, or
                    // one whose clock still runs). Later synchronized blocks then lock the new
                    // object, not the one held here. The clock only ticks for a tournament past
                    // level 0.
                    mTournamentTimer.cancel();
                    mTournamentTimer = new Timer("TournamentTimer");
                    if (mMainModel.isTournament && mMainModel.tournamentLevel > 0) {
                        mTournamentTimer.schedule(new TournamentTimerTask(), Constants.TOURNAMENT_TIMER_TASK_INTERVAL, Constants.TOURNAMENT_TIMER_TASK_INTERVAL); //update every 500ms
                    }
                }

                mToolbarController.update();
            }
        });
    }

    /**
     * The tournament timer is cancelled, not replaced; onGameResumed creates a new one.
     */
    protected void onGamePaused() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final DispatchQueueTask pauseGameTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        mMainModel.setIsGameRunning(false);
                        MainController.this.onClientGamePaused();
                    }
                };
                mDispatchQueue.postAction(pauseGameTask);

                synchronized (mTournamentTimer) {
                    mTournamentTimer.cancel();
                }

                mToolbarController.update();
            }
        });
    }

    /**
     * The previous blinds come from cashGameInfo, so it must be set first. The listener hears
     * blindsLevel only when sb, bb or ante changed, and the new blinds are written back at the end
     * so the next level compares against them.
     */
    protected void onBlindsLevel(final long tournamentClock, final long level, final Blinds blinds) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final Blinds gameBlinds = new Blinds(mMainModel.cashGameInfo.sb, mMainModel.cashGameInfo.bb, mMainModel.cashGameInfo.ante);
                if (!gameBlinds.areEqual(blinds)) { //compare gameBlinds (old blinds) with blinds (updated blinds)
                    final Listener listener = mListener;
                    if (listener != null) {
                        listener.blindsLevel(level, blinds);
                    }
                }

                synchronized (mTournamentTimer) {
                    // A start is the move from level 0 to a level above 0, e.g. 0 to 1. The
                    // timestamp and clock are saved together so updateTournamentTimer can
                    // extrapolate from them. The repeating update starts here only while the game
                    // runs; otherwise onGameResumed starts it.
                    final boolean tournamentStarted = mMainModel.tournamentLevel == 0 && level > 0;
                    mMainModel.tournamentTimestamp = new Date();
                    mMainModel.tournamentClock = tournamentClock;
                    mMainModel.tournamentLevel = level;
                    updateTournamentTimer();

                    if (tournamentStarted) {
                        final Listener listener = mListener;
                        if (listener != null) {
                            listener.tournamentStarted();
                        }

                        if (mMainModel.isGameRunning) {
                            mTournamentTimer.schedule(new TournamentTimerTask(), Constants.TOURNAMENT_TIMER_TASK_INTERVAL, Constants.TOURNAMENT_TIMER_TASK_INTERVAL); //start timer
                        }
                    }
                }

                mMainModel.cashGameInfo.sb = blinds.sb;
                mMainModel.cashGameInfo.bb = blinds.bb;
                mMainModel.cashGameInfo.ante = blinds.ante;
            }
        });
    }

    /**
     * The lock flag is set on the dispatch queue and the toolbar is refreshed.
     */
    protected void onSeatLocked(final long seatIndex) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(seatIndex);
                final DispatchQueueTask lockSeatTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        seat.isLocked = true;
                    }
                };
                mDispatchQueue.postAction(lockSeatTask);

                mToolbarController.update();
            }
        });
    }

    /**
     * The finishing position is stored and logged by name, plus once more as the hero's own
     * result. The hero's finishPosition notice is posted only once onReady has marked the table
     * active.
     */
    protected void onFinishingPosition(final long playerId, final long position) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                final boolean isCurrent = isCurrent(playerId);
                final DispatchQueueTask finishingPositionTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        if (seat.player != null) {
                            seat.player.finishPosition = position;
                            seat.onUpdated();
                            if (isCurrent) {
                                History.instance.logFinishingPosition(position);
                            }
                            History.instance.logFinishingPosition(seat.player.name, position);
                        }
                    }
                };
                mDispatchQueue.postAction(finishingPositionTask);
                if (mTableModel.isActive && isCurrent) {
                    final DispatchQueueTask showFinishingPositionTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            final Listener listener = mListener;
                            if (listener != null) {
                                listener.finishPosition(position);
                            }
                        }
                    };
                    mDispatchQueue.postAction(showFinishingPositionTask);
                }
                // Position 1 ends the tournament: isTournamentFinished is set on the executor
                // thread at once, while the listener notice and the timer cancel follow on the
                // dispatch queue.
                if (position == 1) {
                    final DispatchQueueTask tournamentEndedTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            final Listener listener = mListener;
                            if (listener != null) {
                                listener.tournamentEnded();
                            }
                            synchronized (mTournamentTimer) {
                                mTournamentTimer.cancel();
                            }
                        }
                    };
                    mDispatchQueue.postAction(tournamentEndedTask);

                    mMainModel.isTournamentFinished = true;
                }
            }
        });
    }

    /**
     * Returns false when no stored session has this id, so the caller logs a new one. Otherwise
     * the session becomes current and is moved to handId. An unseen start timestamp is recorded,
     * and the index of the session's last hand is added as a reload marker unless the session has
     * no hands or that index is already the last marker: with 5 hands and reloadMarkers [4],
     * nothing is added.
     */
    private boolean attachToHistory(final long sessionId, final long tournamentStartTimestamp, final long handId) {
        boolean attached = false;

        final SessionLog session = History.instance.getSession(sessionId);
        if (session != null) {
            History.instance.setCurrentSession(session);
            History.instance.updateToHandId(handId);
            if (!session.sessionTimeMarkers.contains(tournamentStartTimestamp)) {
                session.sessionTimeMarkers.add(tournamentStartTimestamp);
                final int lastHandIndex = session.hands.size() - 1;

                int lastReloadMarker = -1;
                if (!session.reloadMarkers.isEmpty()) {
                    lastReloadMarker = session.reloadMarkers.get(session.reloadMarkers.size() - 1);
                }
                if (lastHandIndex >= 0 && lastHandIndex != lastReloadMarker) {
                    session.reloadMarkers.add(lastHandIndex);
                }
            }
            attached = true;
        }

        return attached;
    }

    /**
     * Raw codes become enums, and the game counts as running only for GameState.Running. The
     * session is attached to history or logged as new before the listener hears gameInfo(false).
     */
    protected void onCashGameInfo(final long sessionId,
                                  final long tournamentStartTimestamp,
                                  final long handId,
                                  final long state,
                                  final long gameType,
                                  final long bettingType,
                                  final CashGameInfo cashGameInfo) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final GameState gameState = GameState.convert(state);
                final GameType gameTypeEnum = GameType.convert(gameType);
                final BettingType bettingTypeEnum = BettingType.convert(bettingType);

                mMainModel.sessionId = sessionId;
                mMainModel.gameType = gameTypeEnum;
                mMainModel.bettingType = bettingTypeEnum;
                mMainModel.setIsGameRunning(gameState == GameState.Running);
                mMainModel.cashGameInfo = cashGameInfo;

                // log cash game session
                if (!attachToHistory(sessionId, tournamentStartTimestamp, handId)) {
                    History.instance.logNewSession(mMainModel.hostName, sessionId, tournamentStartTimestamp, mMainModel.gameType, mMainModel.cashGameInfo);
                }

                final Listener listener = mListener;
                if (listener != null) {
                    listener.gameInfo(false);
                }
            }
        });
    }

    /**
     * Like onCashGameInfo, but it marks the game a tournament and stores the starting stack and
     * the level interval that updateTournamentTimer uses; cashGameInfo is left as it is.
     */
    protected void onSitAndGoInfo(final long sessionId,
                                  final long tournamentStartTimestamp,
                                  final long handId,
                                  final long state,
                                  final long gameType,
                                  final long bettingType,
                                  final long startingStack,
                                  final long interval) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final GameState gameState = GameState.convert(state);
                final GameType gameTypeEnum = GameType.convert(gameType);
                final BettingType bettingTypeEnum = BettingType.convert(bettingType);

                mMainModel.sessionId = sessionId;
                mMainModel.gameType = gameTypeEnum;
                mMainModel.bettingType = bettingTypeEnum;
                mMainModel.setIsGameRunning(gameState == GameState.Running);

                mMainModel.isTournament = true;
                mMainModel.sitAndGoInfo.startingStack = startingStack;
                mMainModel.sitAndGoInfo.interval = interval;

                // log SNG session
                if (!attachToHistory(sessionId, tournamentStartTimestamp, handId)) {
                    History.instance.logNewSession(mMainModel.hostName, sessionId, tournamentStartTimestamp, mMainModel.gameType, mMainModel.sitAndGoInfo);
                }

                final Listener listener = mListener;
                if (listener != null) {
                    listener.gameInfo(true);
                }
            }
        });
    }

    /**
     * Only logs to history, through the dispatch queue.
     */
    protected void onPlayerBuyInInfo(final String name,
                                     final boolean isHero,
                                     final long lastStack,
                                     final long initialBuyIn,
                                     final int handsPlayed,
                                     final int numberOfBuyIns,
                                     final long rebuyAmount) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final DispatchQueueTask playerBuyInInfoTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        History.instance.logPlayerBuyInInfo(name, isHero, lastStack, initialBuyIn, handsPlayed, numberOfBuyIns, rebuyAmount);
                    }
                };
                mDispatchQueue.postAction(playerBuyInInfoTask);
            }
        });
    }

    /**
     * The card masks gathered by onPlayerHandInfo are applied first: board alpha only when at
     * least one board card is in the hand, player alpha always.
     */
    protected void onReady() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (mDimCards) {
                    boolean dim = false;
                    for (final boolean dimCard : mBoardCardsMask) {
                        if (dimCard) {
                            dim = true;
                        }
                    }
                    if (dim) {
                        mTableController.updateBoardCardsAlpha(mBoardCardsMask);
                    }
                    mTableController.updatePlayerCardsAlpha(mPlayerCardsMask);
                }

                // Shows the hand rank in place of the pots when one is known, and starts the poke
                // countdown when a hand is in progress and another player holds the turn light.
                // The table is marked active, which gates the hero's finishPosition notice, then
                // shown; a paused game is reported after that.
                final DispatchQueueTask readyTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        if (mHandRank != HandRank.None) {
                            mTableModel.pots.setIsVisible(false);
                            mTableModel.handRank.setText(mHandRank.toDescription(mContext));
                        }
                        // do turn light actions if it's a hand in progress/start poke timer
                        final SeatModel seatModel = mTableModel.turnLight.seatModel;
                        if (Utils.inProgress(mTableModel.stage)
                                && seatModel != null
                                && !isCurrent(seatModel.id)) {
                            startPokeTimer();
                        }

                        mTableModel.isActive = true;

                        // Update toolbar so that the buttons disable properly
                        mToolbarController.update(true);

                        //This shows the table
                        MainController.this.onClientReady();

                        if (!mMainModel.isGameRunning) {
                            MainController.this.onClientGamePaused();
                        }
                    }

                };
                mDispatchQueue.postAction(readyTask);
            }
        });
    }

    protected void onShowAd(final boolean isExpandable) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final DispatchQueueTask showAdTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        MainController.this.onClientShowAd(isExpandable);
                    }
                };
                mDispatchQueue.postAction(showAdTask);
            }
        });
    }

    protected void onCancelAd() {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final DispatchQueueTask cancelAdTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        MainController.this.onClientCancelAd();
                    }
                };
                mDispatchQueue.postAction(cancelAdTask);
            }
        });
    }

    /**
     * Seats are resolved and the hero detected before any lock, and a dealt-in hero cancels any
     * pending rebuy prompt. The task then blocks on startHandLock and on each player's playing
     * lock; an interrupt skips the hand setup.
     */
    protected void onHandStarted(final long handId,
                                 final long dealerId,
                                 final long[] playerIds) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel dealerSeatModel = getSeatModel(dealerId);
                boolean dealtInFlag = false;
                final SeatModel[] playerSeatModels = new SeatModel[playerIds.length];
                for (int i = 0; i < playerSeatModels.length; ++i) {
                    playerSeatModels[i] = getSeatModel(playerIds[i]);
                    if (isCurrent(playerIds[i])) {
                        dealtInFlag = true;
                    }
                }
                final boolean dealtIn = dealtInFlag;

                if (dealtIn) {
                    MainController.this.onClientRebuyCancelled();
                }

                try {
                    mMainModel.tableModel.startHandLock.acquire();

                    for (final SeatModel seat : playerSeatModels) {
                        seat.acquirePlayingLock();
                    }

                    // handStarted's first argument is true only when isGameStarted was still
                    // false, meaning neither onHandStarted nor onHandInfo had run before.
                    final boolean updateStats = mMainModel.isGameStarted;
                    final DispatchQueueTask startHandTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            MainController.this.onHandStarted(!updateStats, dealtIn);
                        }
                    };
                    mDispatchQueue.postAction(startHandTask);

                    mMainModel.isGameStarted = true;
                    mTableModel.handId = handId;

                    // Old turn light, pots, board and cards are cleared before the deal; winnings
                    // left from the last hand are moved before dealing.
                    mTableController.hideTurnLight();
                    mTableController.hidePots();
                    mTableController.resetHandData();
                    mTableController.resetHeroCards();
                    mTableController.resetBoard();
                    mTableController.resetPlayers();
                    mTableController.updatePlayingState(playerSeatModels);

                    final DispatchQueueTask clearCheckFlagsTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            mToolbarModel.clearCheckedFlags();
                        }
                    };
                    mDispatchQueue.postAction(clearCheckFlagsTask);
                    mToolbarController.update();

                    mTableController.moveWinnings();
                    mTableController.deal(handId, mMainModel.gameType, dealerSeatModel, playerSeatModels);

                    if (dealtIn) {
                        final DispatchQueueTask heroDealtInTask = new DispatchQueueTask() {
                            @Override
                            public void run() {
                                onHeroDealtIn();
                            }
                        };
                        mDispatchQueue.postAction(heroDealtInTask);
                    }
                } catch (final InterruptedException e) {
                    Utils.logException("Error during start hand lock:", e);
                }
            }
        });
    }

    protected void onHandStage(final long a_stage, final boolean actorExists, final byte[] boardCards) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final HandStage stage = HandStage.convert(a_stage);

                if (stage == HandStage.PreFlop) {
                    // The table controller gets a copy because the buffer is cleared right after
                    // and refilled by later forced bets.
                    @SuppressWarnings("unchecked")
                    final Collection<ActionData> actions = (Collection<ActionData>) mPreFlopActions.clone();

                    // Post the bets
                    mTableController.postBlinds(actions);
                    mPreFlopActions.clear();
                }

                final DispatchQueueTask resetHeroTurnTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        mTableModel.isHeroTurn = false;
                    }
                };
                mDispatchQueue.postAction(resetHeroTurnTask);

                // The turn light stays on at PreFlop and is hidden at every later stage.
                if (stage != HandStage.PreFlop) {
                    mTableController.hideTurnLight();
                }

                // A cancelled hand clears the table; its task then tells the listener, logs the
                // cancel and offers disconnected players to the listener until it returns true.
                if (stage == HandStage.Canceled) {
                    mTableController.resetBoard();
                    mTableController.hidePots();
                    mTableController.foldAllCards();
                    mTableController.moveWinnings();
                    mTableController.resetHeroCards();

                    final DispatchQueueTask handCancelledTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            onHandCancelled();

                            History.instance.logHandCanceled();
                            for (final SeatModel seat : mTableModel.seats) {
                                final PlayerModel player = seat.player;
                                if (player != null
                                        && player.isDisconnected
                                        && onPlayerLostConnection(seat)) {
                                    break;
                                }
                            }
                        }
                    };
                    mDispatchQueue.postAction(handCancelledTask);
                }

                final DispatchQueueTask clearCheckFlagsTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        mToolbarModel.clearCheckedFlags();
                    }
                };
                mDispatchQueue.postAction(clearCheckFlagsTask);
                mTableController.updateStage(stage, actorExists);

                // Stages in progress deal board cards. Any other stage, Canceled included, reverts
                // local actions and ends the hand.
                if (Utils.inProgress(stage)) {
                    mTableController.dealBoardCards(stage, boardCards);
                } else {
                    revertState();

                    mTableController.endHand();
                    final DispatchQueueTask endHandTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            onHandEnded();
                            History.instance.logHandEnded();
                        }
                    };
                    mDispatchQueue.postAction(endHandTask);
                    mToolbarController.update();
                }
            }
        });
    }

    protected void onHandPots(final long totalPotAmount, final long[] potFractions) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // Forced bets still buffered here, because no PreFlop stage flushed them first,
                // are posted as antes together with the pot totals.
                if (!mPreFlopActions.isEmpty()) {
                    @SuppressWarnings("unchecked")
                    final Collection<ActionData> actions = (Collection<ActionData>) mPreFlopActions.clone();

                    // Post the antes
                    mTableController.postAntes(actions, totalPotAmount, potFractions);
                    mPreFlopActions.clear();
                }

                mTableController.hideTurnLight();
                mTableController.updateTotalPot(totalPotAmount);
                mTableController.collectBets(potFractions);
            }
        });
    }

    /**
     * Folded cards are shown again after the hero's cards are set.
     */
    protected void onHoleCards(final byte[] cards) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mTableController.setHeroCards(cards);
                mTableController.showFoldedCards();
            }
        });
    }

    /**
     * The seat and hand data are updated and any pre-selected toolbar action is applied before the
     * turn light moves. On the dispatch queue, the listener hears heroTurn only when isHeroTurn is
     * set and the hero has not acted; a disconnected actor is offered to the listener; other
     * connected actors start the poke countdown once blinds are posted.
     */
    protected void onPlayerTurn(final long playerId,
                                final long toCall,
                                final long minRaise,
                                final long currentBet,
                                final boolean showRaiseButton) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                mTableController.updatePlayerData(seat, toCall, showRaiseButton);
                mTableController.updateHeroData(currentBet);
                mTableController.updateHandData(currentBet, minRaise);

                mToolbarController.updateHeroTurn(seat, true);
                mToolbarController.makePreAction();
                mToolbarController.update();
                mTableController.moveTurnLight(seat);

                final DispatchQueueTask sendHeroTurnTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        if (mMainModel.tableModel.isHeroTurn && !mMainModel.tableModel.heroSeatModel.player.hasActed) {
                            MainController.this.onHeroTurn();
                        }
                        if (seat.player.isDisconnected) {
                            onPlayerLostConnection(seat);
                        }

                        final boolean isHero = isCurrent(seat.id);
                        if (Utils.blindsPosted(mTableModel.stage) && !seat.player.isDisconnected && !isHero) {
                            startPokeTimer();
                        }
                    }
                };
                mDispatchQueue.postAction(sendHeroTurnTask);
            }
        });
    }

    /**
     * Hero cards move to the muck position. If it is the hero's turn, animations off or sped up
     * muck at once; otherwise the auto-muck countdown runs only when the preference is on, and
     * without it the hero chooses.
     */
    protected void onPlayerShowdownTurn(final long playerId, final boolean hasDecision) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                mToolbarController.updateHeroTurn(seat, hasDecision);
                mTableController.moveTurnLight(seat);
                mTableController.moveHeroCardsToMuckPosition();

                final DispatchQueueTask autoMuckTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        if (mTableModel.isHeroTurn) {
                            if (Utils.ANIMATION_OFF || Utils.ANIMATION_SPEED) {
                                muck();
                            } else if (Settings.instance.isOn(R.string.pref_auto_muck)) {
                                mAutoMuckController.muck();
                            }
                        }
                    }
                };
                mDispatchQueue.postAction(autoMuckTask);

                mToolbarController.update();

                final DispatchQueueTask sendHeroTurnTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        if (mMainModel.tableModel.isHeroTurn && !mMainModel.tableModel.heroSeatModel.player.hasActed) {
                            MainController.this.onHeroTurn();
                        }

                        if (seat.player.isDisconnected) {
                            onPlayerLostConnection(seat);
                        }

                        final boolean isHero = isCurrent(seat.id);
                        // Other connected players start the poke countdown only when they have a
                        // decision to make.
                        if (hasDecision && !seat.player.isDisconnected && !isHero) {
                            startPokeTimer();
                        }
                    }
                };
                mDispatchQueue.postAction(sendHeroTurnTask);
            }
        });
    }

    /**
     * The poke countdown and button are cleared for every action. Forced bets are buffered for
     * blinds and antes; voluntary actions update the last action and then fold, move chips or play
     * a check sound.
     */
    protected void onPlayerAction(final long playerId,
                                  final long action,
                                  final long chipsAmount,
                                  final long stack,
                                  final long totalPotAmount) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                final BettingAction bettingAction = BettingAction.convert(action);
                final boolean isCurrent = isCurrent(seat.id);

                final DispatchQueueTask pokeTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        mPokeController.cancel();
                        setPokeVisible(false);
                    }
                };
                mDispatchQueue.postAction(pokeTask);
                mTableController.makeAction(seat, bettingAction, chipsAmount);

                if (!Utils.isVoluntary(bettingAction)) {
                    mPreFlopActions.add(new ActionData(seat, stack, bettingAction, chipsAmount, totalPotAmount));
                } else {
                    mTableController.updateLastAction(seat, bettingAction);
                    // A fold releases the seat's playing lock, which onHandStarted acquired, and
                    // tells the listener when the hero folded.
                    if (Utils.isFold(bettingAction)) {
                        mTableController.foldCards(seat);
                        final DispatchQueueTask foldTask = new DispatchQueueTask() {
                            @Override
                            public void run() {
                                seat.releasePlayingLock();
                                if (isCurrent) {
                                    onHeroFolded();
                                }
                            }
                        };
                        mDispatchQueue.postAction(foldTask);
                    } else if (!Utils.isCheck(bettingAction)) {
                        // Returned chips update the bet with the flag false and skip the hero,
                        // toolbar and hand data updates below.
                        mTableController.updateBet(seat, chipsAmount, !Utils.isReturned(bettingAction));
                        mTableController.updateStack(seat, stack);
                        mTableController.updateTotalPot(totalPotAmount);
                    } else if (isCurrent(playerId) || Utils.PLAY_ALL_SOUNDS) {
                        final DispatchQueueTask playCheckSoundTask = new DispatchQueueTask() {
                            @Override
                            public void run() {
                                SoundController.instance.playCheck();
                            }
                        };
                        mDispatchQueue.postAction(playCheckSoundTask);
                    }

                    if (!Utils.isReturned(bettingAction)) {
                        mTableController.updateHeroData(chipsAmount);
                        mToolbarController.updatePreToolbar(chipsAmount);
                        mTableController.updateHandData(chipsAmount);
                    }
                }

                mToolbarController.update();

            }
        });
    }

    /**
     * Pays a win that needs no hand display: the chips move to the winner and the stack and total
     * pot are updated.
     */
    protected void onPlayerWon(final long winnerId,
                               final long action,
                               final long chipsAmount,
                               final long stack,
                               final long totalPotAmount,
                               final long potAmount,
                               final long potIndex,
                               final long potPeers) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel winner = getSeatModel(winnerId);
                mTableController.hideTurnLight();
                mTableController.updateTotalPot(totalPotAmount);
                mTableController.takeWinnings(winner, chipsAmount);
                mTableController.updateStack(winner, stack);
            }
        });
    }

    protected void onPlayerWonWithHand(final long winnerId,
                                       final long action,
                                       final long chipsAmount,
                                       final long stack,
                                       final long totalPotAmount,
                                       final long potAmount,
                                       final long potIndex,
                                       final long potPeers,
                                       final long handRank,
                                       final long[] handInfo) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                // hand index -1 means the player's first card, -2 the second, etc.
                // 0 to n are board cards
                final SeatModel winner = getSeatModel(winnerId);
                final ChipsModel pot = getPotModel((int) potIndex);
                final HandRank rank = HandRank.convert(handRank);

                final boolean[] cardsMask = new boolean[mTableModel.board.cards.length];
                final boolean[] heroCardsMask = new boolean[winner.cards.length];

                // Negative indices are the winner's hole cards and the rest board positions: [-1,
                // -2, 0, 2, 4] marks hole slots 0 and 1 and board cards 0, 2 and 4.
                for (final long index : handInfo) {
                    if (index < 0) {
                        heroCardsMask[(int) (-1 - index)] = true;
                    } else {
                        cardsMask[(int) index] = true;
                    }
                }

                //Save seat, potAmount, and won amount
                mWinners.put(winner.id, new WinnerData(winner, potIndex, stack, chipsAmount, potAmount, heroCardsMask));

                //Hide the turn light, if anyone still left to muck and hidden by turn light
                mTableController.hideTurnLight();

                // Out of winners, so take pot
                if (potPeers == 0) {
                    @SuppressWarnings("unchecked")
                    final AbstractMap<Long, WinnerData> winners = (AbstractMap<Long, WinnerData>) mWinners.clone();

                    mTableController.updateBoardAndPlayerCardsAlpha(winners, cardsMask);
                    mTableController.updateTotalPot(totalPotAmount);
                    mTableController.takeWinnings(winners.values(), pot, rank);

                    for (final WinnerData winnerData : winners.values()) {
                        mTableController.updateStack(winnerData.seatModel, winnerData.stack);
                    }
                    mWinners.clear();
                }
                // else wait until the last peer to take the pot
            }
        });
    }

    /**
     * Records the shown or mucked action on the seat and displays the given cards; the poke
     * countdown and button are cleared.
     */
    protected void onPlayerCards(final long playerId, final long action, final byte[] cards) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                final BettingAction bettingAction = BettingAction.convert(action);
                final DispatchQueueTask pokeTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        mPokeController.cancel();
                        setPokeVisible(false);
                    }
                };
                mDispatchQueue.postAction(pokeTask);
                mTableController.updateLastAction(seat, bettingAction);
                mTableController.showCards(seat, BettingAction.convert(action), cards);
            }
        });
    }

    /**
     * A full state update for one seat. During a hand in progress, an attached player with cards
     * must have a free playing lock; tryAcquire does not block, and a failure trips the assertion.
     */
    protected void onPlayerInfo(final long playerId,
                                final long bet,
                                final boolean isAttached,
                                final boolean hasActed,
                                final boolean hasCards,
                                final boolean cardsVisible,
                                final byte[] cards) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                if (Utils.inProgress(mTableModel.stage) && isAttached && hasCards) {
                    Assert.assertTrue(seat.playingLock.tryAcquire());
                    Utils.logWarning("[" + seat.id + "] TRY ACQUIRE lock");
                }

                final DispatchQueueTask playerStateTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        // only show opponent cards in the showdown if they are not mucked
                        seat.cardsVisible = !Utils.inProgress(mTableModel.stage) && hasCards;
                        final PlayerModel player = seat.player;

                        if (player != null) {
                            player.isAttached = isAttached;
                            if (Utils.inProgress(mTableModel.stage)) {
                                player.setPlaying(hasCards);
                                if (Utils.inShowdown(mTableModel.stage)) {
                                    // if the player mucked: cards.length == 0 and hasCards == true
                                    // if the player disconnected: cards.length == 0 and hasCards == false
                                    player.hasActed = !hasCards || (cards.length > 0);
                                } else {
                                    // not in the showdown
                                    player.hasActed = hasActed;
                                }
                                // The call amount is capped by the stack: current bet 100, bet 20,
                                // stack 50 gives 50.
                                player.toCall = Math.min(mTableModel.currentBet - player.bet, player.stack);
                            }
                        }
                    }
                };
                mDispatchQueue.postAction(playerStateTask);

                if (bet > 0) {
                    mTableController.updateBet(seat, bet, false);
                    final DispatchQueueTask betTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            // only for stages after the river
                            if (mTableModel.stage.ordinal() > HandStage.River.ordinal()) {
                                seat.chips.center.set(seat.position.winningChipsPosition);
                                seat.chips.isBoxed = true;
                                seat.chips.onUpdated();
                            }
                        }
                    };
                    mDispatchQueue.postAction(betTask);
                }

                if (hasCards) {
                    mTableController.updateCards(seat, cards, cardsVisible);
                }
            }
        });
    }

    protected void onPlayerCardsPeek(final long playerId) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mTableController.peekPlayerCards(getSeatModel(playerId));
            }
        });
    }

    protected void onPlayerCardsHide(final long playerId) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mTableController.hidePlayerCards(getSeatModel(playerId));
            }
        });
    }

    /**
     * Only the first call after mDimCards was cleared fixes the board mask and hand rank; ranks
     * are compared by ordinal, so HandRank's order matters. Every call records the player's own
     * hole-card mask.
     */
    protected void onPlayerHandInfo(final long playerId,
                                    final long handRank,
                                    final long[] handInfo) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                if (!mDimCards) {
                    if (handRank > mHandRank.ordinal()) {
                        mHandRank = HandRank.convert(handRank);
                    }

                    mBoardCardsMask = new boolean[mTableModel.board.cards.length];
                    for (int i = 0; i < mBoardCardsMask.length; ++i) {
                        mBoardCardsMask[i] = false;
                    }
                    for (final long index : handInfo) {
                        if (index >= 0) {
                            mBoardCardsMask[(int) index] = true;
                        }
                    }
                    mDimCards = true;
                }

                final SeatModel seat = getSeatModel(playerId);
                final boolean[] cardsMask = new boolean[seat.cards.length];
                for (int i = 0; i < cardsMask.length; ++i) {
                    cardsMask[i] = false;
                }
                // With handInfo [-1, 0, 3], slot 0 of the player's cards is marked here, and board
                // cards 0 and 3 were marked above.
                for (final long index : handInfo) {
                    // indices -1,-2,-3 = player card slots 0,1,2
                    if (index < 0) {
                        cardsMask[(int) (-1 - index)] = true;
                    }
                }
                mPlayerCardsMask.put(seat.id, cardsMask);
            }
        });
    }

    /**
     * Rebuilds a hand already under way. isGameStarted turns true, so the next onHandStarted
     * reports that this is not the first hand.
     */
    protected void onHandInfo(final long handId,
                              final long dealerId,
                              final long playerCount,
                              final long activePlayerId,
                              final long callAmount,
                              final long minRaise,
                              final long currentBet,
                              final boolean showRaiseButton,
                              final long stage,
                              final long totalPotAmount,
                              final long[] pots,
                              final byte[] boardCards) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final HandStage handStage = HandStage.convert(stage);

                final SeatModel dealerSeatModel = getSeatModel(dealerId);

                mMainModel.isGameStarted = true;
                mTableModel.handId = handId;

                final DispatchQueueTask updateHandTask = new DispatchQueueTask() {
                    @Override
                    public void run() {
                        History.instance.updateToStage(handId, handStage);
                    }
                };
                mDispatchQueue.postAction(updateHandTask);

                mTableController.updateStage(handStage, true, true);
                mTableController.updateHandData(currentBet, minRaise);

                // The turn light and call data are set only while the hand is in progress.
                if (Utils.inProgress(handStage)) {
                    final SeatModel activeSeatModel = getSeatModel(activePlayerId);
                    mTableController.moveTurnLight(activeSeatModel);
                    mTableController.updatePlayerData(activeSeatModel, callAmount, showRaiseButton);
                }

                // The board is cleared before the current board cards are dealt, and pots are
                // updated only when any are given.
                mTableController.resetBoard();
                mTableController.dealBoardCards(handStage, boardCards);
                mTableController.updateTotalPot(totalPotAmount);
                mTableController.setDealer(dealerSeatModel);

                if (pots.length > 0) {
                    mTableController.updatePots(pots);
                }
            }
        });
    }

    /**
     * The hero hears clientPoked. For another player the poke shows at their seat, the button
     * hides and the countdown restarts.
     */
    protected void onPlayerPoked(final long playerId) {
        mProcessPacketsExecutor.submit(new Runnable() {
            @Override
            public void run() {
                final SeatModel seat = getSeatModel(playerId);
                if (isCurrent(playerId)) {
                    MainController.this.onClientPoked();
                } else {
                    mTableController.pokePlayer(seat);
                    final DispatchQueueTask pokeTask = new DispatchQueueTask() {
                        @Override
                        public void run() {
                            setPokeVisible(false);
                            startPokeTimer();
                        }
                    };
                    mDispatchQueue.postAction(pokeTask);
                }
            }
        });
    }

    /**
     * Extrapolates the server clock from the last onBlindsLevel. With clock 290 s and 4500 ms
     * elapsed, integer division gives 294 s; interval 120 at level 3 gives 360 s, so the listener
     * hears 66. The result never drops below 0, and tournamentTimestamp must already be set.
     */
    protected void updateTournamentTimer() {
        synchronized (mTournamentTimer) {
            final Date currentTime = new Date();
            final long timesSinceClockSet = currentTime.getTime() - mMainModel.tournamentTimestamp.getTime();
            final long serverClock = mMainModel.tournamentClock + (timesSinceClockSet / 1000); // seconds
            final long levelSeconds = mMainModel.sitAndGoInfo.interval * mMainModel.tournamentLevel;
            final long timeTillNextLevel = Math.max(0, levelSeconds - serverClock);

            final Listener listener = mListener;
            if (listener != null) {
                listener.nextLevelIn(timeTillNextLevel);
            }
        }
    }

    /**
     * Scheduled repeatedly at TOURNAMENT_TIMER_TASK_INTERVAL, so updateTournamentTimer runs on the
     * timer thread.
     */
    private class TournamentTimerTask extends TimerTask {

        @Override
        public void run() {
            updateTournamentTimer();
        }
    }

    private class PokeControllerListener implements PokeController.Listener {

        /**
         * When the poke countdown runs out, the poke button is shown.
         */
        @Override
        public void showPoke() {
            Utils.logDebug("PokeController.Listener.showPoke()");
            setPokeVisible(true);
        }
    }

    private class AutoMuckControllerListener implements AutoMuckController.Listener {

        @Override
        public void onMucked() {
            // If the listener showed a hint, the toolbar shows the muck text instead of mucking.
            // Otherwise the hero mucks with the current card selection; when closed this gives
            // false, and muck then does nothing.
            final boolean wasHintShown = onAutoMuckEnded();

            if (wasHintShown) {
                mToolbarModel.setMuckText();
            } else {
                muck();
            }
        }

        @Override
        public void onCountdown(final int remainingSeconds) {
            mToolbarController.setDelayedMuckingText(remainingSeconds);
        }

        @Override
        public void onCancelled() {
            mToolbarController.update();
        }
    }

    /**
     * The toolbar's fold, check and call buttons send zero-amount actions.
     */
    private class ToolbarControllerListener implements ToolbarController.Listener {

        @Override
        public void onFold() {
            makeBettingAction(BettingAction.Fold);
        }

        @Override
        public void onCheck() {
            makeBettingAction(BettingAction.Check);
        }

        @Override
        public void onCall() {
            makeBettingAction(BettingAction.Call);
        }
    }

    private class PokerClientListener implements PokerClient.Listener {

        @Override
        public void onPacketReceived(final byte[] params) {
            MainController.this.processPacket(params);
        }

        /**
         * A stop keeps the controller open; a close of the socket tears it down.
         */
        @Override
        public void onStopped() {
            MainController.this.handleStopped();
        }

        @Override
        public void onClosed() {
            MainController.this.handleDisconnected();
        }
    }

    /**
     * Calls arrive from different threads: packet-executor tasks, dispatch-queue tasks, timer
     * threads, and clientClosed, possibly while the controller's monitor is held.
     */
    public interface Listener {

        void clientConnected();

        void clientSignedIn();

        void clientRebuyAccepted();

        void clientRebuyRejected();

        void clientRebuyCancelled();

        void clientPoked();

        void clientSignedOut();

        void clientStopped();

        void heroTurn();

        void heroFolded();

        void heroDealtIn();

        void clientError(String error);

        void clientActionError();

        void gameInfo(boolean isSitAndGo);

        void clientReady();

        void clientGamePaused();

        void clientGameResumed();

        /**
         * Seconds until the next blind level, never below 0.
         */
        void nextLevelIn(long timeInSeconds);

        void tournamentStarted();

        void blindsLevel(long newLevel, Blinds newBlinds);

        void tournamentEnded();

        void clientSelectBuyIn(String errorText);

        void clientSelectBuyInCancelled();

        void handStarted(boolean updateStats, boolean heroDealtIn);

        void handCancelled();

        void handEnded();

        void finishPosition(long position);

        /**
         * Returning true stops the scan for further disconnected seats.
         */
        boolean playerLostConnection(SeatModel seat);

        /**
         * Sent once, after close has run, on a disconnect or a packet the native handler rejects.
         */
        void clientClosed();

        void clientShowAd(boolean isExpandable);

        void clientCancelAd();

        void waitingForPacket();

        void clearWaitingForPacket();

        /**
         * Returning true means a hint was shown and the auto-muck is not carried out.
         */
        boolean autoMuckEnded();

        void rebuyMade(PlayerModel player, long rebuy);
    }
}
