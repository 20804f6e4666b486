/*
 * State of one table seat: its player, layout slot, chips, cards and visual transforms, with
 * setters that call onUpdated. setLastAction shows an action text and has a per-seat Timer clear
 * it later, while the object's monitor decides which scheduled clear takes effect. Two semaphores
 * let other threads coordinate on the seat: lock starts with one permit and playingLock with none.
 */
package com.drabevan.app.models;

import android.content.Context;
import android.graphics.PointF;

import com.drabevan.app.R;
import com.drabevan.app.types.BettingAction;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

public class SeatModel extends BaseModel {
	public long id;
	public PlayerModel player;
	public PointF center = new PointF();
	public boolean isReserved = false;
	public boolean cardsVisible = false;	
	public boolean isButtonVisible = true;
	public boolean inButtonState = true;
	public Semaphore lock = new Semaphore(1);
	public Semaphore playingLock = new Semaphore(0);
	public boolean isClickable = true;	
	public boolean isLocked = false;
	public float scaleX = 1.0f;
	public float scaleY = 1.0f;
	public float alpha = 1.0f;
	public ChipsModel chips = new ChipsModel();
	public ChipsModel wonChips = new ChipsModel();
	/**
	 * Named after the seat id; each SeatModel starts its own timer thread.
	 */
	private final Timer mTimer;
	private TimerTask mClearLastActionTask = null;
	public SeatPositionModel position;
	public CardModel cards[];
	public String lastAction = null;
	
	public SeatModel(long id, SeatPositionModel position) {
		this.id = id;
		this.position = position;
		
		mTimer = new Timer("SeatModel-" + id + "-Timer");
		
		isVisible = false;
	}
	
	public void setIsReserved(boolean value) {
		isReserved = value;
		onUpdated();
	}
	
	public PointF getCenter() {
		return center;
	}
	
	public void setCenter(PointF value) {
		center = value;
		onUpdated();
	}
	
	public float getScaleX() {
		return scaleX;
	}
	
	public void setScaleX(float value) {
		scaleX = value;		
		onUpdated();
	}
	
	public float getScaleY() {
		return scaleY;
	}
	
	public void setScaleY(float value) {
		scaleY = value;		
		onUpdated();
	}
	
	public float getAlpha() {
		return alpha;
	}
	
	public void setAlpha(float value) {
		alpha = value;		
		onUpdated();
	}
	
	public synchronized void setLastAction(Context context, final BettingAction action) {
	    lastAction = action.toDescription(context);
	    // Cancelling stops an older pending clear from firing; a task that is already running is
	    // caught by the identity check inside run.
	    if (mClearLastActionTask != null)
	      mClearLastActionTask.cancel();
		// Clear the shown action again after the configured delay
		mTimer.schedule(mClearLastActionTask = new TimerTask() {		  
			@Override
			public void run() {					
			    // Runs on the timer thread, so listeners are notified off the caller's thread. A
			    // task that had started when a newer action replaced it leaves that action shown.
			    synchronized (SeatModel.this) {
			        if (mClearLastActionTask != this)
			            return;
			        lastAction = null;
			    }
			    onUpdated();		
			}   
		}, context.getResources().getInteger(R.integer.LAST_ACTION_DURATION)); 		
		// Notifies at once so the new text appears before the delayed clear.
		onUpdated();
	}
	
	public void setPlayerModel(PlayerModel value) {
		player = value;
		// A seat is visible exactly while it has a player.
		isVisible = player != null;
		onUpdated();
	}
	
	public void setIsButtonVisible(boolean value)
	{
		isButtonVisible = value;
		onUpdated();
	}
	
	@Override
	public String toString() {
		String s = "Seat [" + id + "]";
		if (player != null)
			s += " " + player.name;
		return s;
	}
	
    /**
     * Blocks until a matching releasePlayingLock, since playingLock starts with zero permits; an
     * interrupt surfaces as InterruptedException.
     */
    public void acquirePlayingLock() throws InterruptedException {
        playingLock.acquire();
    }
    
    public void releasePlayingLock() {
        playingLock.release();
    }
		
}
