/*
 * Holds one player's totals for a session, from buy-in, rebuys and final stack to place, and
 * stores them in a layout that marks itself with a version so data saved in the older unversioned
 * layout still loads.
 */
package com.drabevan.app.history;

import com.drabevan.app.Utils;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PlayerSummaryLog implements Externalizable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * Written as the layout version; since it is 2, each write produces the layout that includes
	 * name and place.
	 */
	public final long version = 2L;
	public String name;
	public long finalStack;
	public int handsPlayedCount;
	public long initialBuyIn;
	public int rebuysCount;
	public long totalRebuysAmount;
	public long place = 0;
	
	/**
	 * A shallow copy, which is enough because every field is a primitive or an immutable String.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		try {
			return super.clone();
		}
		catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}
	
	/**
	 * Example: a final stack of 1800 with a buy-in of 1000 and rebuys of 500 gives 300.
	 */
	public long getNetWon() {
		return finalStack - (initialBuyIn + totalRebuysAmount);
	}
	
	@Override
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException {
		// A leading Boolean.TRUE marks the versioned layout and is followed by the version.
		// Otherwise the first object is the name and the version stays 0, so place is not read and
		// keeps 0.
		long localVersion = 0;
		try {
			Object obj = input.readObject();
			if (Boolean.TRUE.equals(obj)) {
				// the new way.
				localVersion = input.readLong();
			} else {
				// the old way.
				name = (String)obj;
			}
		} catch (Exception e) {
			Utils.logWarning("WTF");
		}

		if (localVersion >= 2) {
			// improved name format, put in full.
			name = (String)input.readObject();
		}

		finalStack = input.readLong();
		handsPlayedCount = input.readInt();
		initialBuyIn = input.readLong();
		rebuysCount = input.readInt();
		totalRebuysAmount = input.readLong();

		if (localVersion >= 2) {
			place = input.readLong();
		}
	}

	@Override
	public void writeExternal(ObjectOutput output) throws IOException {
		output.writeObject(Boolean.TRUE);
		// version = 2;
		output.writeLong(version);

		output.writeObject(name);
		output.writeLong(finalStack);
		output.writeInt(handsPlayedCount);
		output.writeLong(initialBuyIn);
		output.writeInt(rebuysCount);
		output.writeLong(totalRebuysAmount);
		output.writeLong(place);
	}
}
