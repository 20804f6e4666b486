/*
 * Serializable snapshot of a game: session identity, dealer and hand counters, the players and the
 * current hand, written as version 2 through Externalizable. readExternal also accepts version-1
 * streams and then passes the rest of the stream to the readObject hook. Subclasses therefore
 * append their fields after the base ones. toByteArray and fromBytes wrap this in Java
 * serialization and return null on failure.
 */
package com.drabevan.app.state;

import com.drabevan.app.types.Blinds;
import com.drabevan.app.types.BuyIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.Date;

public class GameState implements Externalizable {
    private static final long serialVersionUID = 3L;
    /**
     * Written as the first value of every stream. readExternal keeps the stream's own version in a
     * local, because this field cannot be reassigned.
     */
    public final long version = 2;

    public String serviceName;
    public Date saveTime;
    public long startTime;

    public long sessionId;
    public long gameType;
    public long bettingType;
    public long nextDealer;

    /* Hand data */
    public long handId;
    public String previousDealerUID;
    public long handsCount;

    /* Players data */
    public PlayerState[] players;

    /* Hand state */
    public HandState hand;

    /* Legacy data */
    public Blinds legacyBlinds;
    public BuyIn legacyBuyIn;

    public boolean isTournament;

    /**
     * E.g. sessionId 42 gives "save-42"; Saves finds these files by their "save" prefix.
     */
    public String getFileName() {
        return "save-" + sessionId;
    }

    /**
     * Returns null if serialization fails. writeObject calls writeExternal of the runtime class,
     * so a subclass's fields are included.
     */
    public byte[] toByteArray() {
        byte[] rv = null;
        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(byteStream);
            os.writeObject(this);
            os.close();

            rv = byteStream.toByteArray();
        }
        catch (IOException e) {
            rv = null;
        }

        return rv;
    }

    /**
     * Any failure yields null rather than an exception. This includes null bytes and bytes that
     * hold some other type.
     */
    public static GameState fromBytes(byte[] bytes) {
        GameState rv;

        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
            ObjectInputStream is = new ObjectInputStream(byteStream);
            rv = (GameState) is.readObject();
            is.close();
        }
        catch (Exception e) {
            rv = null;
        }

        return rv;
    }

    /**
     * Called last by readExternal with the stream's version, when the stream sits just after the
     * base fields; the base class reads nothing more.
     */
    protected void readObject(long version, ObjectInput input) throws IOException, ClassNotFoundException {
        // do nothing
    }

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();

        serviceName = input.readUTF();
        saveTime = (Date) input.readObject();
        startTime = input.readLong();
        sessionId = input.readLong();

        // Version-1 layout only: blinds and buy-in sat here, between sessionId and gameType.
        if (version < 2) {
            legacyBlinds = (Blinds) input.readObject();
            legacyBuyIn = (BuyIn) input.readObject();
        }

        gameType = input.readLong();
        bettingType = input.readLong();
        nextDealer = input.readLong();
        handId = input.readLong();
        previousDealerUID = input.readUTF();
        handsCount = input.readLong();
        players = (PlayerState[]) input.readObject();
        hand = (HandState) input.readObject();

        // isTournament was added in version 2; older streams leave it false.
        if (version >= 2) {
            isTournament = input.readBoolean();
        }

        readObject(version, input);
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Always writes the version-2 layout: no legacy fields, and isTournament at the end.
        out.writeLong(version);
        out.writeUTF(serviceName);
        out.writeObject(saveTime);
        out.writeLong(startTime);
        out.writeLong(sessionId);
        out.writeLong(gameType);
        out.writeLong(bettingType);
        out.writeLong(nextDealer);
        out.writeLong(handId);
        out.writeUTF(previousDealerUID);
        out.writeLong(handsCount);
        out.writeObject(players);
        out.writeObject(hand);

        out.writeBoolean(isTournament);
    }
}
