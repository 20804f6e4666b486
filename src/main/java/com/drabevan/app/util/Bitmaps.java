/*
 * Holds shared card, chip and table-icon bitmaps in static fields with no initializer, so each is
 * null until some code assigns it, and all readers then see it.
 */
package com.drabevan.app.util;

import android.graphics.Bitmap;

public class Bitmaps
{
    public static Bitmap[] CARDS;
    public static Bitmap[] PLAYER_CARDS;
    public static Bitmap[] HERO_CARDS;
    public static Bitmap CARD_BACK_SMALL_BITMAP;
    public static Bitmap CARD_BACK_BOARD_BITMAP;
    public static Bitmap CARD_BACK_PLAYER_BITMAP;
    public static Bitmap CARD_BACK_HERO_BITMAP;
    public static Bitmap CHIP_BITMAP;

    public static Bitmap TABLE_ICON;
}
