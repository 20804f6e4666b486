/*
 * Holds app-wide values: fixed intent extra keys, request and notification codes, settings keys
 * and in-app item ids. It also holds non-final layout sizes and card rectangles that stay zero or
 * null until code assigns them.
 */
package com.drabevan.app.util;

import android.graphics.RectF;
import android.os.Build;

public class Constants
{
    public static final String SERVICE_NAME = "Table";

    public static final int PLAYER_TEXT_SPACING = 8;

    public static final String INTENT_KEY_IS_FULL_AD = "isFullAd";
    public static final String INTENT_KEY_PURCHASED = "purchased";
    public static final String INTENT_KEY_BOUGHT_PREMIUM_OR_REQUESTED_FEATURE = "boughtPremiumOrRequestedFeature";
    public static final String INTENT_KEY_SHOW_CREATE_SNG = "showCreateSitAndGo";
    public static final String INTENT_KEY_FEATURE = "feature";
    public static final String INTENT_KEY_CLOSE_TABLE = "closeTable";
    public static final String INTENT_KEY_HELP_TAB = "help_tab";

    /**
     * Notification ids; this one and the two feature ids below are distinct, so posting one does
     * not replace another.
     */
    public static final int NOTIFICATION_TURN = 7;

    /**
     * Each request code is a distinct value, so an activity result can be matched to the request
     * that caused it.
     */
    public static final int REQUEST_CODE_BUY_ON_AD = 1001;
    public static final int REQUEST_CODE_BUY = 1002;
    public static final int REQUEST_CODE_CONNECT = 1003;
    public static final int REQUEST_CODE_CREATE_CASH_GAME = 17;
    public static final int REQUEST_CODE_CREATE_SIT_AND_GO = 18;

    public static float CARD_FADE;
    public static float CARD_FOLDED_FADE;
    public static float CARD_FOLDED_MIN_ALPHA;
    public static float CARD_FOLDED_MAX_ALPHA;
    public static float MAX_CARD_TILT_ANGLE;
    public static float MAX_CARD_TILT_ANGLE_PEEK;
    public static float CARD_RATIO;
    /**
     * Final, unlike the card values around it, so it cannot be reassigned at runtime.
     */
    public static final float DEALER_BUTTON_MOVE_FRACTION = 0.2f;

    public static float POT_WIDTH;
    public static float POT_MARGIN;
    public static float POT_AMOUNT_TEXT_SIZE;
    public static float POT_FONT_TEXT_SIZE;
    public static float BET_AMOUNT_TEXT_SIZE;
    public static float PLAYER_STACK_TEXT_SIZE;
    public static float PLAYER_NAME_TEXT_SIZE;
    public static float BOARD_CARD_BOX_MARGIN;
    public static float HISTORY_CARD_WIDTH;
    public static float HISTORY_CARD_HEIGHT;
    public static int HISTORY_CARD_MARGIN;
    public static int CHIP_SIZE;

    public static RectF PLAYER_CARD_RECT;
    public static RectF BOARD_CARD_RECT;
    public static RectF HERO_CARD_RECT;
    public static RectF SMALL_CARD_RECT;

    public static final String MIN_BUY_IN_KEY = "minBuyIn";
    public static final String MAX_BUY_IN_KEY = "maxBuyIn";
    public static final String INTERVAL_KEY = "interval";
    public static final String BB_KEY = "bb";
    public static final String SB_KEY = "sb";
    public static final String STAKES_INDEX_KEY = "stakesIndex";
    public static final String STARTING_STACK_KEY = "startingStack";
    public static final String TABLE_NAME_KEY = "tableName";
    public static final String ANTE_KEY = "ante";
    public static final String GAME_TYPE_KEY = "gameType";
    public static final String BETTING_TYPE_KEY = "bettingType";
    public static final String WITH_ANTE_KEY = "withAnte";

    public static final int TOURNAMENT_TIMER_TASK_INTERVAL = 500;
    /**
     * Both defaults come from the device model when the class loads, e.g. a model ABC gives the
     * table name ABC's Table.
     */
    public static final String DEFAULT_PLAYER_NAME = Build.MODEL;
    public static final String DEFAULT_TABLE_NAME = Build.MODEL + "'s Table";

    public static final int NOTIFICATION_NEW_FEATURE_SNG = 2000;
    public static final int NOTIFICATION_NEW_FEATURE_OMAHA = 2001;

    public static final String INAPP_PURCHASE_TEST = "android.test.purchased";
    public static final String INAPP_ITEM_FEATURE_SNG = "feature_sng";
    public static final String INAPP_ITEM_FEATURE_OMAHA = "feature_omaha";
    public static final String INAPP_ITEM_PREMIUM = "unlocked_version";
    public static final String INAPP_ITEM_FEATURE_MUCKING = "feature_mucking";
    public static final String INAPP_ITEM_FEATURE_HISTORY = "feature_history";
    public static final String INAPP_ITEM_FEATURE_POKING = "feature_poking";
    public static final String INAPP_ITEM_FEATURE_SAVING = "feature_saving";

    /**
     * A blank final, so the static block below must assign it exactly once on every path.
     */
    public static final String INAPP_REMOVE_ADS_SKU;

    static
    {
        // Both sides are the same literal, so the condition is true and the SKU becomes the
        // premium item id; the test-purchase branch does not run.
        if ("store".startsWith("store"))
        {
            INAPP_REMOVE_ADS_SKU = INAPP_ITEM_PREMIUM;
        }
        else
        {
            INAPP_REMOVE_ADS_SKU = INAPP_PURCHASE_TEST;
        }
    }
}
