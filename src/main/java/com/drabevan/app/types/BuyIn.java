package com.drabevan.app.types;

import java.io.Serializable;

/**
 * Buy-in limits of a cash game, in big blinds.
 */
public class BuyIn implements Serializable {
    /**
     * Both limits count big blinds: a minimum of 40 at a big blind of 10 is 400 chips.
     */
    private static final long serialVersionUID = 1L;

    public long minBuyIn;
    public long maxBuyIn;
}
