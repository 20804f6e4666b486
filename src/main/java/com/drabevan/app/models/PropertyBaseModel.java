package com.drabevan.app.models;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Listener set that also forwards events it receives itself, so models can be chained.
 */
public abstract class PropertyBaseModel implements OnPropertyChangedListener {

	protected CopyOnWriteArraySet<OnPropertyChangedListener> mEventListeners = new CopyOnWriteArraySet<OnPropertyChangedListener>();
	
	public synchronized void addOnPropertyChangedListener(OnPropertyChangedListener listener) {
	    mEventListeners.add(listener);
	}

	public synchronized void removeOnPropertyChangedListener(OnPropertyChangedListener listener) {
	    mEventListeners.remove(listener);
	}	   

    /**
     * The set is copy-on-write, so listeners may change it during the loop; a throwing listener
     * stops the loop.
     */
    @Override
    public void onPropertyChanged(String propertyName, Object value) {
        for (OnPropertyChangedListener l : mEventListeners) {
            l.onPropertyChanged(propertyName, value);
        }            
    }
}
