package com.drabevan.app.types;

import android.content.res.Resources;

import com.drabevan.app.util.GameConstants;

import java.io.Serializable;

/**
 * Stakes of a cash game as a client sees them; the buy-ins are in big blinds.
 */
public class CashGameInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The blinds and the ante are chips; the three buy-ins below count big blinds.
     */
    public long sb;
    public long bb;
    public long ante;
    public long defaultBuyIn;
    public long minBuyIn;
    public long maxBuyIn;

    /**
     * Left empty for callers that set each field themselves, as TestSupport.cash does.
     */
    public CashGameInfo() {
    }

    /**
     * A saved game carries no default buy-in, so it gets the engine's default, which the create
     * dialog always keeps between the minimum and the maximum.
     */
    public CashGameInfo(Blinds blinds, BuyIn buyIn) {
        sb = blinds.sb;
        bb = blinds.bb;
        ante = blinds.ante;
        defaultBuyIn = GameConstants.DEFAULT_BUY_IN;
        minBuyIn = buyIn.minBuyIn;
        maxBuyIn = buyIn.maxBuyIn;
    }

    /**
     * The blinds, written as Blinds.toShortString writes them.
     */
    public String toString(Resources res) {
        return new Blinds(sb, bb, ante).toShortString(res);
    }
}
