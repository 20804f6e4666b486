/*
 * A seated player's persistent data, serialized as version 2. readExternal also accepts version-1
 * streams, which lack finishPosition.
 */
package com.drabevan.app.state;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PlayerState implements Externalizable {
    private static final long serialVersionUID = 1L;
    /**
     * Written first by writeExternal. The reader keeps the stream's version in a local, since this
     * field is final.
     */
    public final long version = 2;

    public String uniqueId;
    public boolean bot;
    public long seat;
    public String name;

    public long stack;
    public long initialBuyIn;
    public long totalRebuys;
    public long rebuysCount;
    public long handsPlayed;

    public boolean playing;
    public long finishPosition;

    @Override
    public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
        long version = input.readLong();

        uniqueId = input.readUTF();
        bot = input.readBoolean();
        seat = input.readLong();
        name = input.readUTF();

        stack = input.readLong();
        initialBuyIn = input.readLong();
        totalRebuys = input.readLong();
        rebuysCount = input.readLong();
        handsPlayed = input.readLong();

        // In the stream, finishPosition comes before playing. A version-1 stream has playing
        // directly after handsPlayed, and finishPosition stays 0.
        if (version >= 2) {
            finishPosition = input.readLong();
        }

        playing = input.readBoolean();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeLong(version);

        // uniqueId and name must be non-null, because writeUTF cannot encode null and throws.
        out.writeUTF(uniqueId);
        out.writeBoolean(bot);
        out.writeLong(seat);
        out.writeUTF(name);

        out.writeLong(stack);
        out.writeLong(initialBuyIn);
        out.writeLong(totalRebuys);
        out.writeLong(rebuysCount);
        out.writeLong(handsPlayed);

        // Always present in what is written, because the version written is always 2.
        out.writeLong(finishPosition);

        out.writeBoolean(playing);
    }
}
