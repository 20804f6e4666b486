/*
 * Keeps the on/off state of a set of toolbars and their buttons as named boolean flags, plus
 * button texts and amounts, and reports each change to registered listeners as a name and value
 * pair. The constructor registers every flag as false and sorts most of them into four groups:
 * toolbars, game buttons, observer buttons and pre-action check flags. The public toolbar methods
 * choose which buttons to show. setToolbar then turns off the rest of that button group, turns on
 * the chosen buttons, and makes the chosen toolbar the only visible one, always on the main looper
 * thread. The check flags are exclusive: setting one clears the others and records it in
 * selectedOption.
 */
package com.drabevan.app.models;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.drabevan.app.R;
import com.drabevan.app.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArraySet;

import junit.framework.Assert;

public class ToolbarModel {

    /**
     * Stored without a group, so the group updates in setToolbar and setPausedToolbar leave this
     * flag as it is.
     */
    public static final String TOOLBAR_VISIBLE = "ToolbarVisible";
    private static final String GAME_TOOLBAR_VISIBLE = "GameToolbarVisible";
    private static final String OBSERVER_TOOLBAR_VISIBLE = "ObserverToolbarVisible";
    private static final String PAUSED_TOOLBAR_VISIBLE = "PausedToolbarVisible";
    private static final String FOLD_BUTTON_VISIBLE = "FoldButtonVisible";
    private static final String CHECK_BUTTON_VISIBLE = "CheckButtonVisible";
    private static final String CALL_BUTTON_VISIBLE = "CallButtonVisible";
    private static final String RAISE_BUTTON_VISIBLE = "RaiseButtonVisible";
    private static final String PRE_FOLD_BUTTON_VISIBLE = "PreFoldButtonVisible";
    private static final String PRE_CHECK_FOLD_BUTTON_VISIBLE = "PreCheckFoldButtonVisible";
    private static final String PRE_CHECK_BUTTON_VISIBLE = "PreCheckButtonVisible";
    private static final String PRE_CALL_BUTTON_VISIBLE = "PreCallButtonVisible";
    private static final String SHOW_BUTTON_VISIBLE = "ShowButtonVisible";
    private static final String MUCK_BUTTON_VISIBLE = "MuckButtonVisible";
    private static final String POKE_BUTTON_VISIBLE = "PokeButtonVisible";
    private static final String STAND_UP_BUTTON_VISIBLE = "StandUpButtonVisible";
    private static final String SIT_OUT_BUTTON_VISIBLE = "SitOutButtonVisible";
    private static final String REBUY_BUTTON_VISIBLE = "RebuyButtonVisible";
    private static final String NEXT_HAND_BUTTON_VISIBLE = "NextHandButtonVisible";
    private static final String CHECK_FOLD_CHECKED = "CheckFoldChecked";
    private static final String FOLD_CHECKED = "FoldChecked";
    private static final String CHECK_CHECKED = "CheckChecked";
    private static final String CALL_CHECKED = "CallChecked";

    /**
     * Kept outside the check group, so clearCheckedFlags does not reset it; only setSitOutChecked
     * changes it.
     */
    private static final String SIT_OUT_CHECKED = "SitOutChecked";

    /**
     * Keys for the plain value fields below, used only as names in notifications; they are not in
     * mProperties, so getProperty with any of them fails its assertion.
     */
    public static final String CAN_CHECK = "CanCheck";
    public static final String RAISE_IS_ALL_IN = "RaiseIsAllIn";
    public static final String CALL_TEXT = "CallText";
    public static final String MUCK_TEXT = "MuckText";
    public static final String SHOW_TEXT = "ShowText";
    public static final String RAISE_TEXT = "RaiseText";
    public static final String HAND_START_TEXT = "HandStartText";
    public static final String SELECTED_AMOUNT = "SelectedAmount";
    public static final String MAX_AMOUNT = "MaxAmount";
    public static final String MIN_AMOUNT = "MinAmount";

    /**
     * A copy-on-write set, so a listener registered or removed from inside a callback, or from
     * another thread during a notification, does not fail the iteration.
     */
    protected CopyOnWriteArraySet<OnPropertyChangedListener> mPropertyChangedListeners = new CopyOnWriteArraySet<>();

    private final Context mContext;
    /**
     * Each group lists its keys in registration order; the setProperties overloads that take a
     * group use it to find which members to switch off.
     */
    private final ArrayList<String> mToolbarProperties = new ArrayList<>();
    private final ArrayList<String> mGameToolbarProperties = new ArrayList<>();
    private final ArrayList<String> mObserverToolbarProperties = new ArrayList<>();
    private final ArrayList<String> mPreProperties = new ArrayList<>();

    public boolean canCheck;
    public boolean raiseIsAllIn;
    public String callText;
    public String muckText;
    public String showText;
    public String raiseText;
    public String handStartText;

    /**
     * Key of the check flag last set true through setPreProperty, or null after clearCheckedFlags.
     */
    public String selectedOption = null;
    /**
     * Read only when a pre-action or idle toolbar is built, so changing it does not alter the
     * toolbar that is already shown.
     */
    public boolean showPokeButton = false;
    public boolean isBet;
    public boolean isExactAmount;
    public long selectedAmount = 0;
    public String selectedAmountText;
    public long maxAmount = 0;
    public long minAmount = 0;

    /**
     * mProperties is declared further down, but field initializers run before the constructor
     * body, so the map already exists here.
     */
    public ToolbarModel(Context context) {
        mContext = context;
        mProperties.put(TOOLBAR_VISIBLE, false);
        addProperty(GAME_TOOLBAR_VISIBLE, false, mToolbarProperties);
        addProperty(OBSERVER_TOOLBAR_VISIBLE, false, mToolbarProperties);
        addProperty(PAUSED_TOOLBAR_VISIBLE, false, mToolbarProperties);
        addProperty(FOLD_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(CHECK_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(CALL_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(RAISE_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(PRE_FOLD_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(PRE_CHECK_FOLD_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(PRE_CHECK_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(PRE_CALL_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(SHOW_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(MUCK_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(POKE_BUTTON_VISIBLE, false, mGameToolbarProperties);
        addProperty(STAND_UP_BUTTON_VISIBLE, false, mObserverToolbarProperties);
        addProperty(SIT_OUT_BUTTON_VISIBLE, false, mObserverToolbarProperties);
        addProperty(REBUY_BUTTON_VISIBLE, false, mObserverToolbarProperties);
        addProperty(NEXT_HAND_BUTTON_VISIBLE, false, mObserverToolbarProperties);
        addProperty(CHECK_FOLD_CHECKED, false, mPreProperties);
        addProperty(FOLD_CHECKED, false, mPreProperties);
        addProperty(CHECK_CHECKED, false, mPreProperties);
        addProperty(CALL_CHECKED, false, mPreProperties);
        mProperties.put(SIT_OUT_CHECKED, false);
    }

    public synchronized void addOnPropertyChangedListener(OnPropertyChangedListener listener) {
        mPropertyChangedListeners.add(listener);
    }

    public synchronized void removeOnPropertyChangedListener(OnPropertyChangedListener listener) {
        mPropertyChangedListeners.remove(listener);
    }

    /**
     * Listeners run on the calling thread with no catch, so an exception from one listener stops
     * the ones after it.
     */
    protected void onPropertyChanged(String propertyName, Object propertyValue) {
        for (OnPropertyChangedListener l : mPropertyChangedListeners) {
            l.onPropertyChanged(propertyName, propertyValue);
        }
    }

    @SafeVarargs
    private final void addProperty(String property, boolean value, ArrayList<String>... where) {
        mProperties.put(property, value);
        if (where != null) {
            for (ArrayList<String> w : where) {
                w.add(property);
            }
        }
    }

    /**
     * Asserts that the key was registered in the constructor; an equal value returns early, so
     * listeners hear only real changes.
     */
    private void setProperty(String property, boolean value) {
        Assert.assertTrue(mProperties.containsKey(property));
        if (mProperties.get(property) == value) {
            return;
        }
        mProperties.put(property, value);
        onPropertyChanged(property, value);
    }

    private void setProperties(Collection<String> properties, boolean value) {
        for (String p : properties) {
            setProperty(p, value);
        }
    }

    private void setProperties(String[] properties, boolean value) {
        for (String p : properties) {
            setProperty(p, value);
        }
    }

    /**
     * Clears the group members not chosen before setting the chosen ones, so listeners see old
     * buttons go before new ones appear. For example, with game buttons {FOLD, CALL}, every other
     * game flag goes false and then FOLD and CALL go true, and flags already in that state send
     * nothing. Order within the cleared set follows the HashSet and is not fixed.
     */
    private void setProperties(String[] properties, ArrayList<String> allProperties) {
        HashSet<String> remainingProperties = new HashSet<>(allProperties);
        for (String p : properties) {
            remainingProperties.remove(p);
        }
        setProperties(remainingProperties, false);
        setProperties(properties, true);
    }

    /**
     * Single-key form that makes one member of the group the only true one.
     */
    private void setProperties(String property, Collection<String> allProperties) {
        HashSet<String> remainingProperties = new HashSet<>(allProperties);
        remainingProperties.remove(property);
        setProperties(remainingProperties, false);
        setProperty(property, true);
    }

    public boolean getProperty(String property) {
        Assert.assertTrue(mProperties.containsKey(property));
        return mProperties.get(property);
    }

    private HashMap<String, Boolean> mProperties = new HashMap<>();

    /**
     * Bound to the main looper so posted toolbar updates run on that thread.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Buttons are set before the toolbar flag, so a listener reacting to the toolbar becoming
     * visible already sees its final buttons. Off the main thread the work is posted and runs
     * later, so flags read right after this returns may not yet reflect it.
     */
    private void setToolbar(final String toolbar, final String[] buttons, final ArrayList<String> allToolbarButtons) {
        Runnable task = new Runnable() {
            @Override
            public void run() {

                setProperties(buttons, allToolbarButtons);
                setProperties(toolbar, mToolbarProperties);
            }
        };

        if (Utils.isMainThread()) {
            task.run();
        } else {
            mHandler.post(task);
        }
    }

    private void setGameToolbar(String[] buttons) {
        setToolbar(GAME_TOOLBAR_VISIBLE, buttons, mGameToolbarProperties);
    }

    private void setObserverToolbar(String[] buttons) {
        setToolbar(OBSERVER_TOOLBAR_VISIBLE, buttons, mObserverToolbarProperties);
    }

    /**
     * Uses the current raiseIsAllIn, so setRaiseIsAllIn must be called before a toolbar method for
     * the all-in wording to apply; the four choices come from isBet crossed with raiseIsAllIn.
     */
    private void updateRaiseText(boolean isBet) {
        this.isBet = isBet;
        if (raiseIsAllIn) {
            setRaiseText(isBet ?
                    mContext.getString(R.string.TOOLBAR_BUTTON_BET_ALLIN) :
                    mContext.getString(R.string.TOOLBAR_BUTTON_RAISE_ALLIN));
        } else {
            setRaiseText(isBet ?
                    mContext.getString(R.string.TOOLBAR_BUTTON_BET) :
                    mContext.getString(R.string.TOOLBAR_BUTTON_RAISE));
        }
    }

    /**
     * Shows only the show button when canShow is true, otherwise only the muck button.
     */
    public void setMuckToolbar(boolean canShow) {
        if (canShow) {
            setGameToolbar(new String[] { SHOW_BUTTON_VISIBLE });
        } else {
            setGameToolbar(new String[] { MUCK_BUTTON_VISIBLE });
        }
    }

    /**
     * canCheck and the raise text are set at once on the calling thread, while the button change
     * may be posted, so listeners can hear the text before the buttons switch.
     */
    public void setNormalFoldCallRaiseToolbar(boolean canRaise) {
        String[] buttons = canRaise ?
                new String[] { FOLD_BUTTON_VISIBLE, CALL_BUTTON_VISIBLE, RAISE_BUTTON_VISIBLE } :
                new String[] { FOLD_BUTTON_VISIBLE, CALL_BUTTON_VISIBLE };
        setCanCheck(false);
        updateRaiseText(false);
        setGameToolbar(buttons);
    }

    /**
     * Same buttons as the check-raise toolbar, but isBet true picks the bet wording for the raise
     * button.
     */
    public void setNormalCheckBetToolbar() {
        String[] buttons = new String[] { FOLD_BUTTON_VISIBLE, CHECK_BUTTON_VISIBLE, RAISE_BUTTON_VISIBLE };
        setCanCheck(true);
        updateRaiseText(true);
        setGameToolbar(buttons);
    }

    public void setNormalCheckRaiseToolbar() {
        String[] buttons = new String[] { FOLD_BUTTON_VISIBLE, CHECK_BUTTON_VISIBLE, RAISE_BUTTON_VISIBLE };
        setCanCheck(true);
        updateRaiseText(false);
        setGameToolbar(buttons);
    }

    /**
     * The poke button joins the pre-action buttons only while showPokeButton is true.
     */
    public void setPreCheckFoldCheckToolbar() {
        String[] buttons = showPokeButton ?
                new String[] { PRE_CHECK_FOLD_BUTTON_VISIBLE, PRE_CHECK_BUTTON_VISIBLE, POKE_BUTTON_VISIBLE } :
                new String[] { PRE_CHECK_FOLD_BUTTON_VISIBLE, PRE_CHECK_BUTTON_VISIBLE };
        setGameToolbar(buttons);
    }

    public void setPreFoldCallToolbar() {
        String[] buttons = showPokeButton ?
                new String[] { PRE_FOLD_BUTTON_VISIBLE, PRE_CALL_BUTTON_VISIBLE, POKE_BUTTON_VISIBLE } :
                new String[] { PRE_FOLD_BUTTON_VISIBLE, PRE_CALL_BUTTON_VISIBLE };
        setGameToolbar(buttons);
    }

    /**
     * An empty array still hides every game button and makes the game toolbar the visible one.
     */
    public void setIdleToolbar() {
        String[] buttons = showPokeButton ?
                new String[] { POKE_BUTTON_VISIBLE } :
                new String[]{};
        setGameToolbar(buttons);
    }

    /**
     * gameStarted is not read. For example, (true, false, true, false, x) shows stand up and rebuy
     * and hides sit out and next hand.
     */
    public void setObserverToolbar(boolean showStandUp, boolean canSitOut,
                                   boolean canRebuy, boolean canStartHand,
                                   @SuppressWarnings("UnusedParameters")boolean gameStarted) {
        ArrayList<String> list = new ArrayList<>();

        if (showStandUp) {
            list.add(STAND_UP_BUTTON_VISIBLE);
        }
        if (canSitOut) {
            list.add(SIT_OUT_BUTTON_VISIBLE);
        }
        if (canRebuy) {
            list.add(REBUY_BUTTON_VISIBLE);
        }
        if (canStartHand) {
            list.add(NEXT_HAND_BUTTON_VISIBLE);
        }

        setObserverToolbar(list.toArray(new String[list.size()]));
    }

    /**
     * Unlike setToolbar, this runs on the calling thread without posting, and the button flags
     * stay as they were.
     */
    public void setPausedToolbar() {
        setProperties(PAUSED_TOOLBAR_VISIBLE, mToolbarProperties);
    }

    /**
     * These value setters notify on every call, even when the value is unchanged, unlike
     * setProperty.
     */
    public void setCanCheck(boolean canCheck) {
        this.canCheck = canCheck;
        onPropertyChanged(CAN_CHECK, canCheck);
    }

    public void setRaiseIsAllIn(boolean raiseIsAllIn) {
        this.raiseIsAllIn = raiseIsAllIn;
        onPropertyChanged(RAISE_IS_ALL_IN, raiseIsAllIn);
    }

    public void setCallText(String callText) {
        this.callText = callText;
        onPropertyChanged(CALL_TEXT, this.callText);
    }

    public void setMuckText(String muckText) {
        this.muckText = muckText;
        onPropertyChanged(MUCK_TEXT, this.muckText);
    }

    public void setMuckText() {
        setMuckText(mContext.getString(R.string.TOOLBAR_BUTTON_MUCK));
    }

    /**
     * A positive count formats the countdown text; zero or a negative count gives the plain
     * mucking text.
     */
    public void setMuckText(int secondsUntilAutoMuck) {
        if (secondsUntilAutoMuck > 0) {
            setMuckText(mContext.getString(R.string.TOOLBAR_BUTTON_MUCKING_IN, secondsUntilAutoMuck));
        } else {
            setMuckText(mContext.getString(R.string.TOOLBAR_BUTTON_MUCKING));
        }
    }

    public void setShowText(String showText) {
        this.showText = showText;
        onPropertyChanged(SHOW_TEXT, this.showText);
    }

    public void setRaiseText(String raiseText) {
        this.raiseText = raiseText;
        onPropertyChanged(RAISE_TEXT, this.raiseText);
    }

    public void setHandStartText(String handStartText) {
        this.handStartText = handStartText;
        onPropertyChanged(HAND_START_TEXT, this.handStartText);
    }

    public void setSelectedAmount(long selectedAmount) {
        this.selectedAmount = selectedAmount;
        onPropertyChanged(SELECTED_AMOUNT, this.selectedAmount);
    }

    public void setMaxAmount(long maxAmount) {
        this.maxAmount = maxAmount;
        onPropertyChanged(MAX_AMOUNT, this.maxAmount);
    }

    public void setMinAmount(long minAmount) {
        this.minAmount = minAmount;
        onPropertyChanged(MIN_AMOUNT, this.minAmount);
    }

    public void setSitOutChecked(boolean checked) {
        setProperty(SIT_OUT_CHECKED, checked);
    }

    public void setFoldChecked(boolean checked) {
        setPreProperty(FOLD_CHECKED, checked);
    }

    public void setCheckFoldChecked(boolean checked) {
        setPreProperty(CHECK_FOLD_CHECKED, checked);
    }

    public void setCheckChecked(boolean checked) {
        setPreProperty(CHECK_CHECKED, checked);
    }

    public void setCallChecked(boolean checked) {
        setPreProperty(CALL_CHECKED, checked);
    }

    /**
     * Clears every check flag first, so at most one is true. For example, with FOLD checked,
     * setCallChecked(true) sends FOLD false, then CALL true, and selectedOption becomes
     * CALL_CHECKED. Setting false leaves all four off and selectedOption null.
     */
    private void setPreProperty(String property, boolean checked) {
        clearCheckedFlags();
        setProperty(property, checked);
        if (checked) {
            selectedOption = property;
        }
    }

    /**
     * Resets all four check flags, notifying only those that were true, and drops selectedOption;
     * the sit-out flag is untouched.
     */
    public void clearCheckedFlags() {
        for (String p : mPreProperties) {
            setProperty(p, false);
        }
        selectedOption = null;
    }
}
