/*
 * Holds one stage of a hand: the stage, its pot total, a copy of the given card bytes, and the
 * ordered betting actions. writeExternal writes stage, pot, actions list and cards in that order.
 * readExternal reads them back in the same order, replacing the list made by the constructor.
 */
package com.drabevan.app.history;

import com.drabevan.app.types.HandStage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;

public class BettingHistoryLog implements Externalizable, Cloneable {
	private static final long serialVersionUID = 1L;
	
	public HandStage stage;
	public long totalPot;
	public ArrayList<BettingActionLog> actions; 
	public byte[] cards;
	
	public BettingHistoryLog() {
		actions = new ArrayList<BettingActionLog>();
	}
	
	public BettingHistoryLog(HandStage stage, long totalPot, byte[] cards) {
		this();
		this.stage = stage;
		this.totalPot = totalPot;
		this.cards = cards.clone();
	}
	
	public BettingHistoryLog(HandStage stage) {
		// The empty array matters because the three-argument constructor calls cards.clone(),
		// which fails on null.
		this(stage, 0, new byte[]{});
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		try {
			 // super.clone copies field references, so the copy shares its actions list and cards
			 // array with the original.
			 return super.clone();			
		}
		catch(CloneNotSupportedException e) {
			throw new AssertionError();			
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		stage = (HandStage)in.readObject();
		totalPot = in.readLong();
		actions = (ArrayList<BettingActionLog>)in.readObject();
		cards = (byte[])in.readObject();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(stage);
		out.writeLong(totalPot);
		out.writeObject(actions);
		out.writeObject(cards);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(stage).append(" ").append(totalPot);
		for(BettingActionLog a: actions) {
			builder.append(", ").append(a.toString());
		}
		
		return builder.toString();
	}
}
