/*
 * Callbacks a PokerServer fans out, under its lock, for rebuy requests and hand-control
 * availability.
 */
package com.drabevan.app.network;

public interface PokerServerListener
{
	void onRequestRebuyAccept(long client, String playerName, long rebuyAmount, long cashAmount);
	void onCancelRebuyRequest(long client);
	void onCanStartNewHand(boolean canStart);
	void onCanCancelHand(boolean canCancel);
}
