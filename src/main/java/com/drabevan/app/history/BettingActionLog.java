/*
 * Records one betting action by a player, with an amount that defaults to 0, and serializes it
 * through Externalizable as player id, action, then amount.
 */
package com.drabevan.app.history;

import com.drabevan.app.types.BettingAction;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class BettingActionLog implements Externalizable {
	private static final long serialVersionUID = 1L;
	public long playerId;
	public BettingAction action;
	public long amount;
	
	public BettingActionLog(long playerId, BettingAction action, long amount) {
		this.playerId = playerId;
		this.action = action;
		this.amount = amount;
	}
	
	/**
	 * Externalizable deserialization needs this public no-argument constructor and then fills the
	 * fields through readExternal.
	 */
	public BettingActionLog() {
		
	}
	
	public BettingActionLog(long playerId, BettingAction action) {
		this(playerId, action, 0);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		playerId = in.readLong();
		action = (BettingAction)in.readObject();
		amount = in.readLong();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// This write order must match the read order in readExternal.
		out.writeLong(playerId);
		out.writeObject(action);
		out.writeLong(amount);
	}
	
	@Override 
	public String toString() {
		return "[" + playerId + "] " + action + " " + amount;
	}
}
