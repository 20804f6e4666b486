package com.drabevan.app.models;

import java.util.HashSet;

/**
 * Listener set that also forwards events it receives itself, so models can be chained.
 */
public abstract class PropertyBaseModel implements OnPropertyChangedListener {

	protected HashSet<OnPropertyChangedListener> mEventListeners = new HashSet<OnPropertyChangedListener>();
	
	public synchronized void addOnPropertyChangedListener(OnPropertyChangedListener listener) {
	    mEventListeners.add(listener);
	}

	public synchronized void removeOnPropertyChangedListener(OnPropertyChangedListener listener) {
	    mEventListeners.remove(listener);
	}	   

    /**
     * Not synchronized; a throwing listener stops the loop.
     */
    @Override
    public void onPropertyChanged(String propertyName, Object value) {
        for (OnPropertyChangedListener l : mEventListeners) {
            l.onPropertyChanged(propertyName, value);
        }            
    }
}
