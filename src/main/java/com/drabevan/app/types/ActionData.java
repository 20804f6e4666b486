package com.drabevan.app.types;

import com.drabevan.app.models.SeatModel;

/**
 * A forced bet (ante or blind) held back until the table posts all of them together.
 */
public class ActionData {
    public final SeatModel seatModel;
    public final long stack;
    public final BettingAction bettingAction;
    /**
     * The chips in front of the player after the bet.
     */
    public final long amount;
    public final long totalPot;

    public ActionData(SeatModel seatModel, long stack, BettingAction bettingAction, long chipsAmount, long totalPot) {
        this.seatModel = seatModel;
        this.stack = stack;
        this.bettingAction = bettingAction;
        // chipsAmount is kept as amount, the total in front of the player, not the size of this
        // bet.
        this.amount = chipsAmount;
        this.totalPot = totalPot;
    }
}
