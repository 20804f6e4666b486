/*
 * Records one poker hand as header fields plus an ordered list of per-stage betting histories, the
 * first being a Started stage. Once hasEnded is set, updateData derives the total pot and the
 * hero's net result into transient caches that the getters read. writeExternal puts a TRUE flag
 * and a version before the fields, and readExternal uses them to decide whether a game type
 * follows the id.
 */
package com.drabevan.app.history;

import com.drabevan.app.Utils;
import com.drabevan.app.types.BettingAction;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.HandStage;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Date;

public class HandLog implements Externalizable, Cloneable {
	private static final long serialVersionUID = 1L;
	/**
	 * It is written right after the flag, and from 2 on readExternal expects a game type after the
	 * id.
	 */
	public final long version = 2;
	
	public long id;
	public GameType type;
	/**
	 * Negative if hero does not participate in this hand 
	 */
	public long heroId;
	public Date date;
	public Date finishDate;
	public PlayerLog[] players;
	public long dealer;

	public boolean hasEnded;
	public boolean isDisconnected;
	public boolean isCancelled;
	
	public byte[] cards;
	public ArrayList<BettingHistoryLog> stages;
	
	/**
	 * These are transient, so both read 0 after construction or deserialization until updateData
	 * runs.
	 */
	private transient long mTotalPot;
	private transient long mHeroNetWon;

	public HandLog() {
		stages = new ArrayList<BettingHistoryLog>();
	}
	
	public HandLog(long handId, GameType type, long heroId, Date date, PlayerLog[] players, long dealer) {
		this();
		this.id = handId;
		this.type = type;
		this.heroId = heroId;
		this.date = date;
		this.players = players;
		this.dealer = dealer;
		
		stages.add(new BettingHistoryLog(HandStage.Started));
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		HandLog clone;
		try {
			 clone = (HandLog)super.clone();
			 clone.stages = new ArrayList<BettingHistoryLog>(stages.size());
			 for(BettingHistoryLog stage: stages) {
				 clone.stages.add((BettingHistoryLog)stage.clone());
			 }
			 
			 return clone;
		}
		catch(CloneNotSupportedException e) {
			throw new AssertionError();			
		}
	}
	
	@Override
	public String toString() {
		return "Hand " + id + " " + date.toString();
	}
	
	public long getHeroNetWon() {
		return mHeroNetWon;
	}
	
	public long getTotalPot() {
		return mTotalPot;
	}
	
	/**
	 * Does nothing while hasEnded is false, keeping the previous cached values.
	 */
	public void updateData() {
		if(hasEnded) {
			mHeroNetWon = calculateHeroNetWon();
			mTotalPot = calculateTotalPot();
		}
	}
	
	private long calculateTotalPot() {
		if(stages.isEmpty()) {
			return 0;
		}
		
		// The pot of the last stage is taken as the hand's total.
		BettingHistoryLog lastStage = stages.get(stages.size() - 1);		
		return lastStage.totalPot;
	}
	
	private long calculateHeroNetWon() {
		long net = 0;
		if(heroId >= 0) {
			long totalLiveBet = 0;			
			for(BettingHistoryLog stage: stages) {
				
				// The live bet used to convert raises carries across stages where Utils.isPreFlop
				// holds and restarts at 0 on any other stage.
				if(!Utils.isPreFlop(stage.stage)) {
					totalLiveBet = 0;
				}
				
				for(BettingActionLog action: stage.actions) {
					if(action.playerId == heroId) {						
						BettingAction betting = action.action;
						if(betting == BettingAction.Won || betting == BettingAction.Returned) {
							net += action.amount;							
						}
						else {
							long betAmount = action.amount;
							// handle raise marker
							if(betting == BettingAction.Raise) {
								// A Raise amount is the raised-to total, so the hero's live bet is
								// subtracted. For example, if Utils.isLiveBet counts a call of 10
								// and then a raise to 30, the raise costs 20, net ends at -30 and
								// the live bet at 30.
								betAmount = betAmount - totalLiveBet;
							}
							
							if(Utils.isLiveBet(betting)) {
								totalLiveBet += betAmount;
							}
							
							net -= betAmount;							
						}
					}
				}
			}
		}
		
		return net;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		
		// This stays 0 when no flag can be read, which selects the layout without a game type.
		long serializedVersion = 0;
		try {
			Object flag = in.readObject();
			if(Boolean.TRUE.equals(flag)) {
				serializedVersion = in.readLong();		
			}
		}
		catch(Exception e) {
			// may throw exception if not supported serialization
		}
		
		id = in.readLong();
		
		if(serializedVersion >= 2) {
			type = (GameType)in.readObject();
		}
		else {
			type = GameType.Holdem;
		}
		
		heroId = in.readLong();
		date = (Date)in.readObject();
		finishDate = (Date)in.readObject();
		players = (PlayerLog[])in.readObject();
		dealer = in.readLong();
		hasEnded = in.readBoolean();
		isDisconnected = in.readBoolean();
		isCancelled = in.readBoolean();
		cards = (byte[])in.readObject();		
		stages = (ArrayList<BettingHistoryLog>)in.readObject();
		
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// The leading flag lets readExternal tell versioned streams from older ones that begin
		// with the id.
		out.writeObject(Boolean.TRUE);
		out.writeLong(version);
		
		out.writeLong(id);
		out.writeObject(type);
		out.writeLong(heroId);
		out.writeObject(date);
		out.writeObject(finishDate);
		out.writeObject(players);
		out.writeLong(dealer);
		out.writeBoolean(hasEnded);
		out.writeBoolean(isDisconnected);
		out.writeBoolean(isCancelled);
		
		out.writeObject(cards);
		out.writeObject(stages);
	}
}
