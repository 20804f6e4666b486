package com.drabevan.app.types;

import java.io.Serializable;

/**
 * A pot of a saved hand: its amount and the ids of the players who can win it.
 */
public class Pot implements Serializable {
    private static final long serialVersionUID = 1L;

    public long amount;
    /**
     * Only these players can win this pot, so a side pot lists fewer players than the main pot.
     */
    public long[] players;
}
