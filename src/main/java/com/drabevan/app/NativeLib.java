/*
 * Java face of the native library "NativeLib". Initializing the class loads the library and copies
 * tuning values into static fields of Constants, GameConstants and SettingsConstants. Those fields
 * hold these values only once this class has been initialized. The rest are native methods:
 * instance methods that drive game servers and clients by long ids, and static helpers for hand
 * strength and text formatting. Instance methods are synchronized on the object, so calls through
 * the getInstance singleton run one at a time across all servers and clients. Static natives take
 * no lock.
 */
package com.drabevan.app;

import com.drabevan.app.state.GameState;
import com.drabevan.app.state.SitAndGoState;
import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.Stakes;
import com.drabevan.app.util.Constants;
import com.drabevan.app.util.GameConstants;
import com.drabevan.app.util.SettingsConstants;

import java.util.HashMap;
import java.util.Map;

public class NativeLib {

    private static NativeLib sLib;

    /**
     * Load underlying libraries
     */
    public static void load() {
    }

    static {
        // Runs once, on first use of the class, for example a call to the empty load(). The
        // library must load before the getConstants natives below can run. Any exception here
        // fails class initialization and leaves NativeLib unusable.
        System.loadLibrary("NativeLib");

        // Each native call returns a map of constant name to boxed value. The unchecked casts rely
        // on that shape.
        Map<String, Object> man1 = (Map<String, Object>) getConstants1();
        Map<String, Object> man2 = (Map<String, Object>) getConstants2();
        Map<String, Object> man3 = (Map<String, Object>) getConstants3();

        // Merged in order, so for a key in more than one map the getConstants3 value wins over
        // getConstants2, and getConstants2 over getConstants1.
        Map<String, Object> man = new HashMap<>();
        man.putAll(man1);
        man.putAll(man2);
        man.putAll(man3);

        // Logs each map's size and then the full merged contents at warning level.
        Utils.logWarning("" + man1.size());
        Utils.logWarning("" + man2.size());
        Utils.logWarning("" + man3.size());
        Utils.logWarning("" + man);

        // Each cast must match the boxed type the native side stored. A mismatch throws
        // ClassCastException, which fails class initialization.
        Constants.CARD_FADE = (Float) man.get("VALUE_CARD_FADE");
        Constants.CARD_FOLDED_FADE = (Float) man.get("VALUE_CARD_FOLDED_FADE");
        Constants.CARD_FOLDED_MIN_ALPHA = (Float) man.get("VALUE_CARD_FOLDED_MIN_ALPHA");
        Constants.CARD_FOLDED_MAX_ALPHA = (Float) man.get("VALUE_CARD_FOLDED_MAX_ALPHA");
        Constants.MAX_CARD_TILT_ANGLE = (Float) man.get("VALUE_CARD_MAX_TILT");
        Constants.MAX_CARD_TILT_ANGLE_PEEK = (Float) man.get("VALUE_CARD_PEEK_MAX_TILT");

        GameConstants.MIN_MIN_BUY_IN = (Integer) man.get("MIN_MIN_BUY_IN");
        GameConstants.DEFAULT_BUY_IN = (Integer) man.get("DEFAULT_BUY_IN");
        GameConstants.MAX_MAX_BUY_IN = (Integer) man.get("MAX_MAX_BUY_IN");
        GameConstants.DEFAULT_MIN_BUY_IN = (Integer) man.get("DEFAULT_MIN_BUY_IN");
        GameConstants.DEFAULT_MAX_BUY_IN = (Integer) man.get("DEFAULT_MAX_BUY_IN");
        GameConstants.DEFAULT_STAKES_INDEX = (Integer) man.get("DEFAULT_STAKES_INDEX");
        GameConstants.DEFAULT_WITH_ANTE = (Boolean) man.get("DEFAULT_WITH_ANTE");
        // These two keys are read as Long, not Integer like their neighbours, and passed through
        // GameType.convert and BettingType.convert.
        GameConstants.DEFAULT_GAME_TYPE = GameType.convert((Long) man.get("DEFAULT_GAME_TYPE"));
        GameConstants.DEFAULT_BETTING_TYPE = BettingType.convert((Long) man.get("DEFAULT_BETTING_TYPE"));

        GameConstants.MAX_USER_NAME_LENGTH = (Integer) man.get("MAX_USER_NAME_LENGTH");
        GameConstants.MAX_TABLE_NAME_LENGTH = (Integer) man.get("MAX_TABLE_NAME_LENGTH");
        GameConstants.MIN_STARTING_STACK = (Integer) man.get("MIN_STARTING_STACK");
        GameConstants.MAX_STARTING_STACK = (Integer) man.get("MAX_STARTING_STACK");
        GameConstants.DEFAULT_STARTING_STACK = (Integer) man.get("DEFAULT_STARTING_STACK");
        GameConstants.STEP_STARTING_STACK = (Integer) man.get("STEP_STARTING_STACK");
        GameConstants.MIN_INTERVAL = (Integer) man.get("MIN_INTERVAL");
        GameConstants.MAX_INTERVAL = (Integer) man.get("MAX_INTERVAL");
        GameConstants.DEFAULT_INTERVAL = (Integer) man.get("DEFAULT_INTERVAL");
        GameConstants.STEP_INTERVAL = (Integer) man.get("STEP_INTERVAL");

        GameConstants.FREE_HANDS_LIMIT = (Integer) man.get("FREE_HANDS_LIMIT");
        GameConstants.LIMIT_SNG = (Integer) man.get("LIMIT_SNG");
        GameConstants.LIMIT_HISTORY = (Integer) man.get("LIMIT_HISTORY");
        GameConstants.LIMIT_OMAHA = (Integer) man.get("LIMIT_OMAHA");
        GameConstants.LIMIT_MUCK = (Integer) man.get("LIMIT_MUCK");
        GameConstants.LIMIT_POKE = (Integer) man.get("LIMIT_POKE");
        GameConstants.INCREMENT_STEP_PER_CLICKS = (Integer) man.get("INCREMENT_STEP_PER_CLICKS");
        GameConstants.INCREMENT_SPEED_PER_CLICKS = (Integer) man.get("INCREMENT_SPEED_PER_CLICKS");
        // Arrays are assigned as the native side returns them: int[] for the two step tables and
        // Stakes[] for STAKES.
        GameConstants.INCREMENT_STEPS = (int[]) man.get("INCREMENT_STEPS");
        GameConstants.SPEED_STEPS = (int[]) man.get("SPEED_STEPS");
        GameConstants.STAKES = (Stakes[]) man.get("STAKES");

        // Default values for user settings, also supplied by the native library.
        SettingsConstants.SETTINGS_DEFAULT_VALUE_SOUND = (Boolean) man.get("SETTINGS_DEFAULT_VALUE_SOUND");
        SettingsConstants.SETTINGS_DEFAULT_VALUE_VIBRATION = (Boolean) man.get("SETTINGS_DEFAULT_VALUE_VIBRATION");
        SettingsConstants.SETTINGS_DEFAULT_VALUE_CHECK_GESTURE = (Boolean) man.get("SETTINGS_DEFAULT_VALUE_CHECK_GESTURE");
        SettingsConstants.SETTINGS_DEFAULT_VALUE_FOLD_GESTURE = (Boolean) man.get("SETTINGS_DEFAULT_VALUE_FOLD_GESTURE");
        SettingsConstants.SETTINGS_DEFAULT_VALUE_SHAKE_GESTURE = (Boolean) man.get("SETTINGS_DEFAULT_VALUE_SHAKE_GESTURE");
        SettingsConstants.SETTINGS_DEFAULT_VALUE_AUTO_MUCK = (Boolean) man.get("SETTINGS_DEFAULT_VALUE_AUTO_MUCK");
        SettingsConstants.SETTINGS_DEFAULT_VALUE_AUTO_CONNECT = (Boolean) man.get("SETTINGS_DEFAULT_VALUE_AUTO_CONNECT");
        SettingsConstants.SETTINGS_DEFAULT_VALUE_FOUR_COLORED_DECK = (Boolean) man.get("SETTINGS_DEFAULT_VALUE_FOUR_COLORED_DECK");
    }

    /**
     * Creates the single instance lazily. The method is synchronized on the class, so two
     * concurrent first calls cannot create two instances.
     */
    public static synchronized NativeLib getInstance() {
        if (sLib == null) {
            sLib = new NativeLib();
        }
        return sLib;
    }

    /**
     * Called only from the static block above, which merges their three results.
     */
    public static native Object getConstants1();
    public static native Object getConstants2();
    public static native Object getConstants3();

    /**
     * All instance natives share the object's monitor. A long-running call, such as
     * processServerPacket, blocks every other server and client call on the same instance until it
     * returns.
     */
    public synchronized native long assignClientId(long clientId);

    public synchronized native int processClientPacket(long serverId, long clientId, byte[] packet);

    public synchronized native int processServerPacket(long serverId, byte[] packet);

    public synchronized native int connect(long serverId, String password);

    public synchronized native int disconnect(long serverId);

    public synchronized native int ping(long serverId);

    /**
     * Returns a long, and takes the untyped dal object. The FromState variants take a
     * SitAndGoState or GameState instead of individual settings.
     */
    public synchronized native long createSitAndGoServer(Object dal, long maxSeats, long minPlayers, long maxPlayers, long minBuyIn);

    public synchronized native long createSitAndGoServerFromState(Object dal, SitAndGoState state);

    /**
     * Yes/no options such as hasAnte are passed as long, like the numeric ones.
     */
    public synchronized native long createCashGameServer(Object dal, long gameType, long bettingType, long maxSeats, long stakesIndex, long minBuyIn, long maxBuyIn, long hasAnte);

    public synchronized native long createCashGameServerFromState(Object dal, GameState state);

    public synchronized native long destroyServer(long serverId);

    public synchronized native int reserveSeat(long serverId, long clientId);

    public synchronized native int releaseSeat(long serverId);

    public synchronized native int signInToCashGame(long serverId, long clientId, String userName);

    public synchronized native int signInToSitAndGo(long serverId, String userName);

    public synchronized native int sitOut(long serverId);

    public synchronized native int returnToPlay(long serverId);

    public synchronized native int startNewHand(long serverId);

    public synchronized native int startNewHandWithDealer(long serverId, long clientId);

    public synchronized native int startNewHandWithSetup(long serverId, long clientId, byte[] configPacket);

    public synchronized native int poke(long serverId);

    public synchronized native boolean isGameRunning(long serverId);

    public synchronized native boolean isHandInProgress(long serverId);

    public synchronized native boolean canStartNewHand(long serverId);

    /**
     * Each call takes the lock on its own. Another synchronized call may therefore run between a
     * canKillHand or canKickPlayer check and the killHand or kickPlayer that follows it.
     */
    public synchronized native boolean canKillHand(long serverId, long client);

    public synchronized native boolean canKickPlayer(long serverId, long client);

    public synchronized native void killHand(long serverId, long client);

    public synchronized native void kickPlayer(long serverId, long client);

    public synchronized native int cancelCurrentHand(long serverId);

    public synchronized native int signOut(long serverId);

    public synchronized native void clientConnected(long serverId, long clientId);

    public synchronized native void clientDisconnected(long serverId, long clientId);

    public synchronized native int makeAction(long serverId, long clientId, long action, long amount);

    public synchronized native int rebuy(long serverId, long clientId);

    public synchronized native int acceptRebuy(long serverId, long accept, long seatIndex);

    public synchronized native int rejectRebuy(long serverId, long seatIndex);

    public synchronized native int addBot(long serverId, long clientId, long botServerId);

    public synchronized native int addBotWithName(long serverId, long clientId, long botServerId, String name);

    public synchronized native int performBotAction(long serverId);

    public synchronized native int cancelRebuy(long serverId);

    public synchronized native int muckCards(long serverId, long clientId, boolean[] cardsToMuck);

    public synchronized native int showCards(long serverId, long clientId);

    public synchronized native int peekCards(long serverId);

    public synchronized native int hideCards(long serverId);

    public synchronized native int watchedAd(long serverId);

    public synchronized native void setHasAds(long serverId, boolean hasAds);

    public synchronized native int pauseGame(long serverId);

    public synchronized native int resumeGame(long serverId);

    /**
     * Client counterpart to the server create and destroy calls above, also taking the untyped dal
     * object.
     */
    public synchronized native long createClient(Object dal);

    public synchronized native void destroyClient(long clientId);

    /**
     * Static and unsynchronized, so the hand-strength and formatting helpers need neither the
     * singleton nor its lock. Cards go in as byte arrays, and the result comes back as an int
     * array.
     */
    public static native int[] calculateHoldemHandStrength(byte[] playerHoleCards, byte[] communityCards);

    public static native int[] calculateOmahaHandStrength(byte[] playerHoleCards, byte[] communityCards);

    /**
     * The second argument is untyped and goes to native code unchanged.
     */
    public static native boolean isAmountStringValid(final String string, final Object o);

    public static native String convertAmountToFullCashString(final long amount, final boolean parenthesized);

    public static native String convertAmountToFullChipsString(final long amount);

    public static native String convertAmountToRawCashString(final long amount);

    public static native String convertAmountToRawChipsString(final long amount);

    public static native String convertAmountToCashString(final long amount, final boolean shortify);

    public static native String convertAmountToChipsString(final long amount, final boolean shortify);

    public static native String convertGameAndBettingTypeToString(final long gameType, final long bettingType);

    public static native String convertIntervalToString(final long seconds);

    public static native String convertPlaceToString(final long position);

    public static native String getHandStageDescription(final long handStrength);

    public static native String getHandRankDescription(final long handStrength);

    public static native String getGameTypeDescription(final long gameType);

    public static native String getBettingTypeDescription(final long bettingType);

    public static native String getBettingActionDescription(final long makeBetType);

    /**
     * Static, so unlike the server methods above these two do not take the instance lock.
     */
    public static native long getStartTime(final long serverId);

    /**
     * Returns a GameState, the same type createCashGameServerFromState accepts.
     */
    public static native GameState getGameState(final long serverId);
}
