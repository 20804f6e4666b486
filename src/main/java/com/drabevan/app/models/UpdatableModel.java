package com.drabevan.app.models;

import com.drabevan.app.Utils;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Base class for models that tell their listeners about any change without saying what changed.
 */
public abstract class UpdatableModel {

    public interface Listener {
        void onUpdated();
    }

    /**
     * A copy-on-write set, so a listener may add or remove listeners from its callback, or another
     * thread while listeners are told, without breaking the notification.
     */
    protected CopyOnWriteArraySet<Listener> mListeners;

    public UpdatableModel() {
        mListeners = new CopyOnWriteArraySet<>();
    }

    public synchronized void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    /**
     * Each listener's exception is logged and swallowed, so one failing listener does not keep the
     * others from being notified.
     */
    public void onUpdated() {
        for (Listener l : mListeners) {
            try {
                l.onUpdated();
            } catch(Exception e) {
                Utils.logException(l + " onUpdated() handler threw an exception", e);
            }
        }
    }
}
