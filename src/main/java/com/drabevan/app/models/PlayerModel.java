/*
 * Per-player game state. The stack, selected bet and disconnect setters broadcast a named event
 * through the inherited onPropertyChanged, which forwards it to registered listeners, while other
 * fields change silently.
 */
package com.drabevan.app.models;

public class PlayerModel extends PropertyBaseModel {
	public long seatId;
	public String name;	
	public long stack = 0;
	public long bet = 0;
	public long toCall = 0;
	public boolean canRaise = true;
	public boolean hasActed = false;
	public long selectedBet = 0;
	public boolean isDisconnected = false;
	public boolean isPlaying = false;
	public boolean isSittingOut = false;
	public boolean isAttached = false;
	public long finishPosition = 0;
	
	public PlayerModel(long seatId, long stack, String name) {
		this.seatId = seatId;	
		this.name = name;
		this.stack = stack;
	}
	
	/**
	 * Unlike the setters below, this raises no property event.
	 */
	public void setPlaying(boolean isPlaying) {
		this.isPlaying  = isPlaying;	
	}
	
	public long getStack() {
		return stack;
	}
	
	public void setStack(long value) {
		stack = value;
		// Listeners must match names exactly: lowercase stack and selectedBet, but capitalized
		// IsDisconnected.
		onPropertyChanged("stack", stack);
	}
	
	public long getSelectedBet() {
		return selectedBet;
	}
	
	public void setSelectedBet(long value) {
		selectedBet = value;
		onPropertyChanged("selectedBet", selectedBet);
	}
	
	public void setIsDisconnected(boolean value) {
		isDisconnected = value;
		onPropertyChanged("IsDisconnected", isDisconnected);
	}
	
	@Override
	public String toString() {		
		return "[" + seatId + "] " + name;
	}
}
