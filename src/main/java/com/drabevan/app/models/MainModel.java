/*
 * Top-level session state that builds and owns the table and toolbar models and keeps flat public
 * fields for host, session, tournament and player ids. Most fields are written directly with no
 * notice; setIsGameRunning is the one setter that raises a property event, reaching listeners
 * registered through add/removeOnPropertyChangedListener.
 */
package com.drabevan.app.models;

import android.content.Context;

import com.drabevan.app.types.BettingType;
import com.drabevan.app.types.CashGameInfo;
import com.drabevan.app.types.GameType;
import com.drabevan.app.types.SitAndGoInfo;

import java.util.Date;
import java.util.concurrent.CopyOnWriteArraySet;

public class MainModel {
    public TableModel tableModel;
    public ToolbarModel toolbarModel;
    
    public String hostName;
    public long sessionId;
    public CashGameInfo cashGameInfo = new CashGameInfo();
    public SitAndGoInfo sitAndGoInfo = new SitAndGoInfo();
    public boolean isTournament = false;
    public boolean isGameStarted = false;
    public boolean isGameRunning = false;
    public long selectedBuyIn = 0;
    public GameType gameType;
    public BettingType bettingType;
    public boolean isHost = false;
    public boolean isRestoring = false;
    /**
     * Both ids start at -1 until assigned.
     */
    public long clientId = -1;
    public long heroId = -1;
    public long tournamentLevel = 0;
    public Date tournamentTimestamp;
    public long tournamentInterval;
    public long tournamentClock = 0;
    public boolean isTournamentFinished = false;
    
    /**
     * The toolbar model needs the Android context; the table model does not.
     */
    public MainModel(Context context) {
        toolbarModel = new ToolbarModel(context);
        tableModel = new TableModel();
    }
    
    public void setIsGameRunning(boolean value) {
        isGameRunning = value;
        onPropertyChanged("IsGameRunning", isGameRunning);
    }
          
    protected CopyOnWriteArraySet<OnPropertyChangedListener> mPropertyChangedListeners = new CopyOnWriteArraySet<OnPropertyChangedListener>();
    
    public synchronized void addOnPropertyChangedListener(OnPropertyChangedListener listener) {    
        mPropertyChangedListeners.add(listener);
    }

    public synchronized void removeOnPropertyChangedListener(OnPropertyChangedListener listener) {    
        mPropertyChangedListeners.remove(listener);
    }
    

    /**
     * Iterates a copy-on-write snapshot, so listeners may add or remove themselves mid-loop; an
     * exception from one listener propagates and skips the rest, unlike BaseModel's dispatch.
     */
    protected void onPropertyChanged(String propertyName, Object value) {
        for (OnPropertyChangedListener  l : mPropertyChangedListeners) {
            l.onPropertyChanged(propertyName, value);
        }
    }
}
