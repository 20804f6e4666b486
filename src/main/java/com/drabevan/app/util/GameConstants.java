/*
 * Holds game setup limits and defaults in static fields with no initializer. Until code assigns
 * them, numbers read as zero, flags as false, and the arrays, enum values and stakes table as
 * null.
 */
package com.drabevan.app.util;

import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.Stakes;

public class GameConstants
{
    public static boolean DEFAULT_WITH_ANTE;
    public static int DEFAULT_INTERVAL;

    public static int MIN_MIN_BUY_IN;
    public static int DEFAULT_MIN_BUY_IN;
    public static int DEFAULT_MAX_BUY_IN;
    public static int MAX_MAX_BUY_IN;
    public static int STEP_INTERVAL;

    public static int MIN_INTERVAL;
    public static int MAX_INTERVAL;

    public static BettingType DEFAULT_BETTING_TYPE;
    public static GameType DEFAULT_GAME_TYPE;
    public static int DEFAULT_BUY_IN;

    public static int MIN_STARTING_STACK;
    public static int MAX_STARTING_STACK;
    public static int DEFAULT_STARTING_STACK;
    public static int STEP_STARTING_STACK;

    public static int[] SPEED_STEPS;

    public static int MAX_USER_NAME_LENGTH;
    public static int MAX_TABLE_NAME_LENGTH;

    public static Stakes[] STAKES;

    public static int DEFAULT_STAKES_INDEX;

    public static int[] INCREMENT_STEPS;

    /**
     * Limits are plain ints that nothing here checks; any order between min, default and max
     * values depends on the code that assigns them.
     */
    public static int FREE_HANDS_LIMIT;
    public static int LIMIT_MUCK;
    public static int LIMIT_POKE;
    public static int LIMIT_HISTORY;
    public static int LIMIT_OMAHA;
    public static int LIMIT_SNG;
    public static int INCREMENT_SPEED_PER_CLICKS;
    public static int INCREMENT_STEP_PER_CLICKS;
}
