/*
 * Cash-game save that extends GameState with blinds and buy-in, which are written after the base
 * fields. It also converts saves in the old layout, which kept those two values in the base class.
 */
package com.drabevan.app.state;

import com.drabevan.app.types.Blinds;
import com.drabevan.app.types.BuyIn;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class CashGameState extends GameState {
    private static final long serialVersionUID = 3L;

    public Blinds blinds;
    public BuyIn buyIn;

    @Override
    protected void readObject(long version, ObjectInput input) throws IOException, ClassNotFoundException {
        // GameState.readExternal has already read the base fields. A version-1 stream carried
        // blinds and buy-in there as legacyBlinds and legacyBuyIn, so those are taken over instead
        // of read again.
        if (version >= 2) {
            blinds = (Blinds) input.readObject();
            buyIn = (BuyIn) input.readObject();
        }
        else {
            blinds = legacyBlinds;
            buyIn = legacyBuyIn;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeObject(blinds);
        out.writeObject(buyIn);
    }

    /**
     * Copies every base field except isTournament, which stays false, and moves the legacy blinds
     * and buy-in into the cash fields. Arrays and objects are shared, not copied, and the new
     * state's legacy fields stay null.
     */
    public static CashGameState convertLegacyState(GameState gameState) {
        CashGameState cashGameState = new CashGameState();
        cashGameState.serviceName = gameState.serviceName;
        cashGameState.saveTime = gameState.saveTime;
        cashGameState.startTime = gameState.startTime;
        cashGameState.sessionId = gameState.sessionId;
        cashGameState.gameType = gameState.gameType;
        cashGameState.bettingType = gameState.bettingType;
        cashGameState.nextDealer = gameState.nextDealer;
        cashGameState.handId = gameState.handId;
        cashGameState.previousDealerUID = gameState.previousDealerUID;
        cashGameState.handsCount = gameState.handsCount;
        cashGameState.players = gameState.players;
        cashGameState.hand = gameState.hand;

        cashGameState.blinds = gameState.legacyBlinds;
        cashGameState.buyIn = gameState.legacyBuyIn;

        return cashGameState;
    }
}
