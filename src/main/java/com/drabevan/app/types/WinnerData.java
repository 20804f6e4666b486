package com.drabevan.app.types;

import com.drabevan.app.models.SeatModel;

/**
 * One winner of one pot at showdown, kept until every winner of that pot is known.
 */
public class WinnerData {
    public final SeatModel seatModel;
    public final long potIndex;
    public final long stack;
    /**
     * The chips in front of the winner once this pot is paid, as a bet amount is the chips in
     * front after an action; the take-winnings animation shows it.
     */
    public final long amount;
    /**
     * What the winner takes from this pot; the history logs it.
     */
    public final long wonAmount;
    public final boolean[] cardsMask;

    /**
     * chipsAmount is stored as amount and potAmount as wonAmount, so callers must keep the
     * arguments in this order.
     */
    public WinnerData(SeatModel seatModel, long potIndex, long stack, long chipsAmount, long potAmount, boolean[] cardsMask) {
        this.seatModel = seatModel;
        this.potIndex = potIndex;
        this.stack = stack;
        this.amount = chipsAmount;
        this.wonAmount = potAmount;
        this.cardsMask = cardsMask;
    }
}
