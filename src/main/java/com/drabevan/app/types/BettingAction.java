package com.drabevan.app.types;

import android.content.Context;

import com.drabevan.app.NativeLib;
import com.drabevan.app.R;

/**
 * Actions in the order the engine numbers them. The live bets run from SmallBlind to Raise
 * (Utils.isLiveBet relies on it).
 */
public enum BettingAction {
    /**
     * Reordering or inserting constants changes what convert, ordinal and the native descriptions
     * mean.
     */
    SmallBlind(R.string.ACTION_SMALL_BLIND),
    BigBlind(R.string.ACTION_BIG_BLIND),
    Ante(R.string.ACTION_ANTE),
    Dead(R.string.ACTION_DEAD),
    Fold(R.string.ACTION_FOLD),
    Check(R.string.ACTION_CHECK),
    Call(R.string.ACTION_CALL),
    Bet(R.string.ACTION_BET),
    Raise(R.string.ACTION_RAISE),
    Returned(R.string.ACTION_RETURNED),
    Won(R.string.ACTION_WON),
    Show(R.string.ACTION_SHOW),
    Muck(R.string.ACTION_MUCK);

    private final int mExtraDescription;

    BettingAction(int extraDescription) {
        mExtraDescription = extraDescription;
    }

    public static BettingAction convert(long value) {
        // A value outside the constants throws ArrayIndexOutOfBoundsException.
        return values()[(int) value];
    }

    /**
     * The short label shown on a seat, e.g. "Raise".
     */
    public String toDescription(Context context) {
        // The native library picks the label by ordinal, so its order must match this one.
        return NativeLib.getBettingActionDescription(ordinal());
    }

    /**
     * The verb phrase used in the hand history, e.g. "raises to".
     */
    public String toExtraDescription(Context context) {
        return context.getString(mExtraDescription);
    }
}
