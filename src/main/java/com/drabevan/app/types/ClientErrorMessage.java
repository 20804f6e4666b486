/*
 * Maps each error code the engine sends a client to a string resource; the code is the constant's
 * ordinal, so convert picks the constant by position and toDescription loads its text through a
 * Context.
 */
package com.drabevan.app.types;

import android.content.Context;

import com.drabevan.app.R;

/**
 * Errors the engine reports to a client. None is not shown to the user.
 */
public enum ClientErrorMessage {
    None(R.string.ERROR_SERVER),
    SeatTaken(R.string.ERROR_SEAT_TAKEN),
    AlreadySeated(R.string.ERROR_ALREADY_SEATED),
    InvalidBuyIn(R.string.ERROR_INVALID_BUY_IN),
    InvalidName(R.string.ERROR_INVALID_NAME),
    NameTaken(R.string.ERROR_NAME_TAKEN),
    TournamentStarted(R.string.ERROR_TOURNAMENT_STARTED),
    GamePaused(R.string.ERROR_GAME_PAUSED),
    ServerError(R.string.ERROR_SERVER);

    private final int mDescription;

    ClientErrorMessage(int description) {
        mDescription = description;
    }

    /**
     * A code outside 0 to 8 throws ArrayIndexOutOfBoundsException; for example, 2 gives
     * AlreadySeated and 0 gives None, which shares ServerError's text.
     */
    public static ClientErrorMessage convert(long value) {
        return values()[(int) value];
    }

    public String toDescription(Context context) {
        return context.getString(mDescription);
    }
}
