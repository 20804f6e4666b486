package com.drabevan.app.types;

/**
 * The betting structure. The ordinal is the code the engine and the TXT records use.
 */
public enum BettingType {
    NoLimit,
    PotLimit;

    public static BettingType convert(long value) {
        // Codes other than 0 and 1 throw ArrayIndexOutOfBoundsException.
        return values()[(int) value];
    }
}
