/*
 * Keeps every saved game in memory, indexed by sessionId, and mirrors each one in an app-private
 * file named save-<sessionId>. The constructor loads all such files, converts legacy ones to
 * CashGameState and deletes any that fail to read. saveState writes a temporary file and renames
 * it into place before updating memory. deleteSave and clearSaves remove files and entries
 * together. Listeners get onUpdated after each change, plus onStateSaved or onStateRemoved when
 * the caller asks for it.
 */
package com.drabevan.app.state;

import android.content.Context;

import com.drabevan.app.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import junit.framework.Assert;

public class Saves {
    public interface Listener {
        void onStateSaved(GameState gameState); // notify after gamestate has saved
        void onStateRemoved(GameState gameState); // notify after gamestate has been removed
        void onUpdated(); // generic update notification
    }
    /**
     * Changed under this object's monitor. Notifications loop over a clone, so a listener may add
     * or remove listeners while it is being notified.
     */
    protected final HashSet<Listener> mEventListeners  = new HashSet<>();

    private final Context mContext;

    public static Saves instance;

    /**
     * Kept in insertion order, and a replaced save moves to the end. savesById maps sessionId to
     * these same objects.
     */
    public final ArrayList<GameState> saves = new ArrayList<>();
    public final Map<Long, GameState> savesById = new HashMap<>();

    public Saves(final Context context) {
        mContext = context;

        long totalLength = 0;

        for (final String file : mContext.fileList()) {
            // Temporary new-save-... files written by saveState do not start with "save", so they
            // are not loaded.
            if (file.startsWith("save")) {
                try (FileInputStream fis = new FileInputStream(mContext.getFileStreamPath(file))) {
                    BufferedInputStream buffer = new BufferedInputStream(fis);

                    ObjectInputStream os = new ObjectInputStream(buffer);

                    GameState gameState = (GameState) os.readObject();
                    Assert.assertNotNull(gameState);

                    // A non-null legacyBlinds can only come from a version-1 stream, so this marks
                    // an old-layout save to be turned into a CashGameState.
                    if (gameState.legacyBlinds != null) {
                        gameState = CashGameState.convertLegacyState(gameState);
                    }

                    addState(gameState);

                    os.close();

                    totalLength += mContext.getFileStreamPath(file).length();
                }
                catch (Exception e) {
                    // Any failure here deletes the file, so it is not tried again on the next
                    // load. This covers I/O errors, an unknown class, a wrong type and a failed
                    // assertion.
                    Utils.logException("Save file: " + file + " is corrupted...", e);

                    // delete the file
                    //noinspection ResultOfMethodCallIgnored
                    mContext.deleteFile(file);
                }
            }
        }

        Utils.logWarning("Total saves size: " + totalLength);
    }
    public synchronized void addListener(Listener listener) {
        mEventListeners.add(listener);
    }
    public synchronized void removeListener(Listener listener) {
        mEventListeners.remove(listener);
    }

    protected void onUpdated() {
        HashSet<Listener> clonedSet = (HashSet<Listener>) mEventListeners.clone();

        for (Listener listener: clonedSet){
            listener.onUpdated();
        }
    }

    protected void onStateSaved(GameState gameState) {
        HashSet<Listener> clonedSet = (HashSet<Listener>) mEventListeners.clone();

        for (Listener listener: clonedSet){
            listener.onStateSaved(gameState);
        }
    }

    protected void onStateRemoved(GameState gameState) {
        HashSet<Listener> clonedSet = (HashSet<Listener>) mEventListeners.clone();

        for (Listener listener: clonedSet){
            listener.onStateRemoved(gameState);
        }
    }

    public static void create(final Context context) {
        instance = new Saves(context);
    }

    private void addState(GameState gameState) {
        addState(gameState, false);
    }

    private void addState(GameState gameState, boolean notify) {
        // A save with the same sessionId replaces the earlier one. The old object leaves the list
        // and the new one is appended, which keeps the list and the map in step.
        if (savesById.containsKey(gameState.sessionId)) {
            saves.remove(savesById.get(gameState.sessionId));
        }

        savesById.put(gameState.sessionId, gameState);
        saves.add(gameState);

        // Always fires, even when notify is false. During construction no listener is registered
        // yet.
        onUpdated();

        if (notify) {
            onStateSaved(gameState);
        }
    }

    public synchronized void clearSaves() {
        // delete all save files
        for (final String file : mContext.fileList()) {
            if (file.startsWith("save")) {
                mContext.deleteFile(file);
            }
        }

        // Memory is cleared after the files. Only onUpdated is sent here, not onStateRemoved for
        // each save.
        saves.clear();
        savesById.clear();

        onUpdated();
    }

    public synchronized void deleteSave(long sessionId) {
        deleteSave(sessionId, true);
    }

    /**
     * An unknown sessionId is ignored with no notification. Otherwise the file and both entries
     * are removed, and update decides whether onStateRemoved follows onUpdated.
     */
    public synchronized void deleteSave(long sessionId, boolean update) {
        if (!savesById.containsKey(sessionId)) {
            // nothing to do here
            return;
        }

        GameState gameState = savesById.get(sessionId);

        // delete the file
        //noinspection ResultOfMethodCallIgnored
        mContext.deleteFile(gameState.getFileName());

        savesById.remove(sessionId);
        saves.remove(gameState);

        onUpdated();

        if (update) {
            onStateRemoved(gameState);
        }
    }

    /**
     * update decides whether listeners also get onStateSaved. The in-memory entry changes only
     * after the file is in place.
     */
    public synchronized void saveState(GameState gameState, boolean update) {
        // save the state
        try {
            Date start = new Date();

            // The new file replaces the save only once it is whole, so a failed write leaves the
            // previous save as it was.
            File file = mContext.getFileStreamPath("new-" + gameState.getFileName());
            try (FileOutputStream fos = new FileOutputStream(file)) {
                BufferedOutputStream buffer = new BufferedOutputStream(fos);

                ObjectOutputStream os = new ObjectOutputStream(buffer);

                os.writeObject(gameState);
                os.close();
            }
            // A false result becomes an IOException, so the catch below removes the temporary
            // file.
            if (!file.renameTo(mContext.getFileStreamPath(gameState.getFileName()))) {
                throw new IOException("Could not replace " + gameState.getFileName());
            }

            Date end = new Date();
            long t = end.getTime() - start.getTime();
            // t is in milliseconds, so 1534 ms logs "saving state time: 1.53s".
            Utils.logWarning(String.format("saving state time: %.2fs", (float)t/1000));

            addState(gameState, update);
        }
        catch(Exception e) {
            // Failures are only logged. The earlier in-memory entry and file stay as they were.
            Utils.logException("State: " + gameState.sessionId + " did not save properly..", e);
            mContext.deleteFile("new-" + gameState.getFileName());

        }
    }
}
