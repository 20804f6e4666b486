package com.drabevan.app.models;

import com.drabevan.app.Utils;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base for visual models: adds visibility flags and a named-property listener set on top of the
 * generic update notification.
 */
public abstract class BaseModel extends UpdatableModel {
	public boolean isVisible;
	public boolean hidden;
	
	/**
	 * Visible by default; most subclasses flip this to false in their own constructors.
	 */
	public BaseModel() {
		isVisible = true;
	}
	
	protected CopyOnWriteArraySet<OnPropertyChangedListener> mOnPropertyChangedListeners = new CopyOnWriteArraySet<OnPropertyChangedListener>();
	
	public synchronized void addOnPropertyChangedListener(OnPropertyChangedListener listener) {
	    mOnPropertyChangedListeners.add(listener);
	}

	public synchronized void removeOnPropertyChangedListener(OnPropertyChangedListener listener) {
	    mOnPropertyChangedListeners.remove(listener);
	}	   
	
	public void setIsVisible(boolean value) {
		isVisible = value;
		onUpdated();
	}
	
	public void setHidden(boolean hidden) {
		this.hidden = hidden;	
		onUpdated();
	}
	
	public boolean isHidden() {
		return hidden;
	}
	
	/**
	 * A listener that throws is logged and skipped, so the remaining listeners still get the
	 * event. The set is copy-on-write, so adding or removing listeners during dispatch leaves the
	 * loop intact.
	 */
	public void onPropertyUpdated(String propertyName, Object value) {
		for (OnPropertyChangedListener l : mOnPropertyChangedListeners) {
			try {
				l.onPropertyChanged(propertyName, value);
			} catch(Exception ex) {
				Utils.logException(l + " onPropertyChanged(" + propertyName + ") handler threw an exception", ex);
			}
	    }
	}
}
