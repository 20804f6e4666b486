/*
 * Full state of one hand (blinds, deck, betting amounts, pots, seat indexes, winners, per-player
 * states and board), serialized field by field in one fixed order.
 */
package com.drabevan.app.state;

import com.drabevan.app.types.Blinds;
import com.drabevan.app.types.Pot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class HandState implements Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * Copied through unchanged; neither method branches on it.
     */
    public long version;

    public long id;

    public Blinds blinds;

    public byte[] deck;

    public long currentBet;
    public long minRaise;
    public long betLevel;

    public long activePlayers;
    public long allInPlayers;

    public long totalPot;
    public Pot[] pots;

    public long stage;

    public long lastAggressorIndex;
    public long smallBlindIndex;
    public long bigBlindIndex;
    public long playerIndex;
    public long actionSeq;

    /**
     * Long arrays written as whole objects, so null and empty arrays survive a round trip as they
     * were.
     */
    public long winners[];
    public long showdownPlayers[];

    /**
     * Each element serializes itself through HandPlayerState's own writeExternal and readExternal.
     */
    public HandPlayerState[] players;

    public byte[] board;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        // Read order mirrors writeExternal: plain longs use readLong, while arrays, Blinds and Pot
        // objects use readObject. Those classes must be serializable on both the writing and the
        // reading side.
        version = input.readLong();

        id = input.readLong();

        blinds = (Blinds) input.readObject();

        deck = (byte[]) input.readObject();

        currentBet = input.readLong();
        minRaise = input.readLong();
        betLevel = input.readLong();

        activePlayers = input.readLong();
        allInPlayers = input.readLong();

        totalPot = input.readLong();
        pots = (Pot[]) input.readObject();

        stage = input.readLong();

        lastAggressorIndex = input.readLong();
        smallBlindIndex = input.readLong();
        bigBlindIndex = input.readLong();
        playerIndex = input.readLong();
        actionSeq = input.readLong();

        winners = (long[]) input.readObject();
        showdownPlayers = (long[]) input.readObject();

        players = (HandPlayerState[]) input.readObject();

        board = (byte[]) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Any change to this sequence must be matched in readExternal. The stream has no field
        // names, only positions, so a mismatch misreads every later value.
        out.writeLong(version);

        out.writeLong(id);

        out.writeObject(blinds);

        out.writeObject(deck);

        out.writeLong(currentBet);
        out.writeLong(minRaise);
        out.writeLong(betLevel);

        out.writeLong(activePlayers);
        out.writeLong(allInPlayers);

        out.writeLong(totalPot);
        out.writeObject(pots);

        out.writeLong(stage);

        out.writeLong(lastAggressorIndex);
        out.writeLong(smallBlindIndex);
        out.writeLong(bigBlindIndex);
        out.writeLong(playerIndex);
        out.writeLong(actionSeq);

        out.writeObject(winners);
        out.writeObject(showdownPlayers);

        out.writeObject(players);

        out.writeObject(board);
    }
}
