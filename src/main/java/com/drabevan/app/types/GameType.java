package com.drabevan.app.types;

/**
 * The poker variant. The ordinal is the code the engine and the TXT records use.
 */
public enum GameType {
    Holdem,
    Omaha;

    public static GameType convert(long value) {
        // Any code but 0 or 1 throws ArrayIndexOutOfBoundsException.
        return values()[(int) value];
    }
}
