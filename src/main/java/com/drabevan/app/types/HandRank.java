package com.drabevan.app.types;

import android.content.Context;

import com.drabevan.app.NativeLib;

/**
 * Hand ranks from weakest to strongest; None (0) means no rank, and a higher ordinal is a stronger
 * hand.
 */
public enum HandRank {
    None,
    HighCard,
    OnePair,
    TwoPair,
    ThreeOfAKind,
    Straight,
    Flush,
    FullHouse,
    FourOfAKind,
    StraightFlush;

    public static HandRank convert(long value) {
        // The engine's code is the ordinal: the showdown's handRank of 2 in CashTableTest is
        // OnePair.
        return values()[(int) value];
    }

    public String toDescription(Context context) {
        return NativeLib.getHandRankDescription(ordinal());
    }
}
