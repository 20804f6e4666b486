package com.drabevan.app.types;

import java.io.Serializable;

/**
 * A player's best hand in a saved hand: its HandRank ordinal, the cards it is made of and a value
 * that orders hands of one game.
 */
public class HandStrength implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A HandRank ordinal; HandRank.convert reads it back.
     */
    public long rank;
    public long[] cards;
    public long value;
}
