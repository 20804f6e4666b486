/*
 * Tournament save that extends GameState with starting stack, interval, blind structure, finish
 * and level counters, a start flag and a clock. These fields are written after the base fields.
 */
package com.drabevan.app.state;

import com.drabevan.app.types.Blinds;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SitAndGoState extends GameState {
    private static final long serialVersionUID = 3L;

    public long startingStack;
    public long interval;
    public Blinds[] blindsStructure;

    public long currentFinishPosition;

    public long currentLevel;
    public boolean started;
    public long tournamentClock;

    @Override
    protected void readObject(long version, ObjectInput input) throws IOException, ClassNotFoundException {
        // Reads all seven fields whatever the version, in exactly the order writeExternal writes
        // them. GameState.readExternal has already read the base fields.
        startingStack = input.readLong();
        interval = input.readLong();
        blindsStructure = (Blinds[]) input.readObject();
        currentFinishPosition = input.readLong();
        currentLevel = input.readLong();
        started = input.readBoolean();
        tournamentClock = input.readLong();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // Base fields go first, since GameState.readExternal reads them before it calls
        // readObject.
        super.writeExternal(out);

        out.writeLong(startingStack);
        out.writeLong(interval);
        out.writeObject(blindsStructure);
        out.writeLong(currentFinishPosition);

        out.writeLong(currentLevel);
        out.writeBoolean(started);
        out.writeLong(tournamentClock);
    }
}
