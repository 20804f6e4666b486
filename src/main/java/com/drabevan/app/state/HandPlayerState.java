/*
 * Holds one player's state within a hand. It is written and read field by field in a fixed order,
 * and both methods must keep that order in step.
 */
package com.drabevan.app.state;

import com.drabevan.app.types.HandStrength;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class HandPlayerState implements Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * Not fixed: whatever value is read is written back unchanged, and readExternal does not
     * branch on it.
     */
    public long version;

    /* Player data */
    public long id;
    /**
     * Must be non-null when written, since writeUTF cannot encode null; the object fields written
     * with writeObject may be null.
     */
    public String uniqueId;
    public long seat;
    public boolean attached;

    /* Player state */
    public boolean active;
    public boolean hasActed;
    public boolean allIn;
    public boolean hasShownCards;
    public long lastActionSeq;
    public long currentBet;
    public long totalBet;
    public long totalWon;

    /* Hand data */
    public byte[] cards;
    public boolean[] shownCards;
    public HandStrength handStrength;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        version = input.readLong();

        id = input.readLong();
        uniqueId = input.readUTF();
        seat = input.readLong();
        attached = input.readBoolean();

        active = input.readBoolean();
        hasActed = input.readBoolean();
        allIn = input.readBoolean();
        hasShownCards = input.readBoolean();
        lastActionSeq = input.readLong();

        currentBet = input.readLong();
        totalBet = input.readLong();
        totalWon = input.readLong();

        // Arrays and handStrength come back through readObject, so a null that was written is read
        // back as null and an array keeps its written length.
        cards = (byte[]) input.readObject();
        shownCards = (boolean[]) input.readObject();
        handStrength = (HandStrength) input.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // The stream holds positions, not field names. A field added to or moved in only one of
        // the two methods shifts every later read and breaks loading.
        out.writeLong(version);

        out.writeLong(id);
        out.writeUTF(uniqueId);
        out.writeLong(seat);
        out.writeBoolean(attached);

        out.writeBoolean(active);
        out.writeBoolean(hasActed);
        out.writeBoolean(allIn);
        out.writeBoolean(hasShownCards);
        out.writeLong(lastActionSeq);

        out.writeLong(currentBet);
        out.writeLong(totalBet);
        out.writeLong(totalWon);

        out.writeObject(cards);
        out.writeObject(shownCards);
        out.writeObject(handStrength);
    }
}
