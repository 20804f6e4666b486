/*
 * Tracks how many times each listed feature has been used, keyed by string resource id. Each count
 * is saved in SharedPreferences under that resource's text, and with storage-write permission it
 * is also copied to a file on external storage. The constructor registers the usages, then merges
 * counts from the file, taking the larger value for each key. On an install that has never been
 * updated, it also marks every usage once. Each change to a count saves it and notifies the
 * registered listeners.
 */
package com.drabevan.app.controllers;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.drabevan.app.R;
import com.drabevan.app.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class UsagesController
{
    public interface Listener
    {
        void onUpdated();
    }

    /**
     * Stays null until create is called. Any access through it before then fails.
     */
    public static UsagesController instance;

    public static void create(Context context)
    {
        instance = new UsagesController(context);
    }

    protected HashSet<Listener> mListeners = new HashSet<>();
    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final Map<Integer, Usage> mUsages = new HashMap<>();

    /**
     * mContext and mPreferences must be set before addUsage, because each Usage constructor reads
     * both.
     */
    private UsagesController(Context context)
    {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        addUsage(new OneTimeUsage(R.string.usage_omaha));
        addUsage(new OneTimeUsage(R.string.usage_pot_limit));

        // The file is read only with write permission, matching the rule that writes it.
        if (Utils.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) readPersistentStorage();

        try
        {
            final String packageName = mContext.getPackageName();
            final long firstInstall = mContext.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
            final long lastUpdate  = mContext.getPackageManager().getPackageInfo(packageName, 0).lastUpdateTime;
            // Equal install and update times mean the app has never been updated. OneTimeUsage
            // stops at 1, so running this step on each launch leaves those counts unchanged.
            if (firstInstall == lastUpdate)
            {
                for (Usage usage : mUsages.values()) usage.incrementUsages();
            }
        }
        catch (final PackageManager.NameNotFoundException ignored)
        {
        }
    }

    public synchronized void addListener(Listener listener) { mListeners.add(listener); }

    public synchronized void removeListener(Listener listener) { mListeners.remove(listener); }

    /**
     * A listener that throws is logged and skipped, so the listeners after it are still notified.
     */
    public void onUpdated()
    {
        for (Listener listener : mListeners)
        {
            try
            {
                listener.onUpdated();
            }
            catch (Exception ex)
            {
                Utils.logException(listener + " onUpdated() handler threw an exception", ex);
            }
        }
    }

    /**
     * The file holds an int count followed by that many pairs of a key string and an int usage
     * count, in the order writePersistentStorage writes them.
     */
    public void readPersistentStorage()
    {
        final Map<String, Integer> values = new HashMap<>();

        // The file is closed however the read ends.
        try (final FileInputStream fis = new FileInputStream(getPersistentFile()))
        {
            final BufferedInputStream bufis = new BufferedInputStream(fis);
            // Every class descriptor is rejected. Strings are serialized without a class lookup,
            // so the key strings still load.
            final ObjectInputStream ois = new ObjectInputStream(bufis)
            {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                {
                    // The usages file only holds strings and primitive values
                    throw new InvalidClassException(desc.getName(), "Unexpected class in usages storage");
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
                {
                    throw new InvalidClassException("Unexpected proxy class in usages storage");
                }
            };

            final int count = ois.readInt();
            for (int index = 0; index < count; ++index)
            {
                // Pairs read before a failure stay in values and are still merged below. A missing
                // file just leaves the map empty.
                values.put((String) ois.readObject(), ois.readInt());
            }

            ois.close();
        }
        catch (Exception e)
        {
            Utils.logException("Exception while reading from UsagesController persistent storage", e);
        }

        // Keys in the file that match no registered usage are ignored. Listeners are notified even
        // when the read failed.
        for (Usage usage : mUsages.values())
        {
            if (values.containsKey(usage.getStringKey())) usage.init(values.get(usage.getStringKey()));
        }

        onUpdated();
    }

    /**
     * Rewrites the whole file from every registered usage, so it always matches the current
     * in-memory counts.
     */
    private void writePersistentStorage()
    {
        makePersistentDir();
        // The file is closed however the write ends.
        try (final FileOutputStream fos = new FileOutputStream(getPersistentFile()))
        {
            final BufferedOutputStream bufos = new BufferedOutputStream(fos);
            final ObjectOutputStream oos = new ObjectOutputStream(bufos);

            oos.writeInt(mUsages.size());
            for (Usage usage : mUsages.values())
            {
                oos.writeObject(usage.getStringKey());
                oos.writeInt(usage.getUsages());
            }

            oos.close();
        }
        catch (Exception e)
        {
            Utils.logException("Exception while writing to UsagesController persistent storage", e);
        }
    }

    private void makePersistentDir()
    {
        // Creates only one folder level. When the folder already exists, mkdir returns false,
        // which is ignored here.
        final File folder = new File(Environment.getExternalStorageDirectory(), "local");
        folder.mkdir();
    }

    private File getPersistentFile()
    {
        return new File(Environment.getExternalStorageDirectory(), "local" + File.separator + ".guard");
    }

    private void addUsage(Usage usage)
    {
        mUsages.put(usage.getKey(), usage);
    }

    /**
     * The key must be one registered in the constructor. An unknown key gives null and then a
     * NullPointerException, and isUsed behaves the same way.
     */
    public void use(int usageKey)
    {
        final Usage usage = mUsages.get(usageKey);
        usage.incrementUsages();
        onUpdated();
    }

    public boolean isUsed(int usageKey)
    {
        final Usage usage = mUsages.get(usageKey);
        return usage.getUsages() > 0;
    }

    public void clearUsages()
    {
        for (Usage usage : mUsages.values()) usage.clear();
        onUpdated();
    }

    /**
     * A usage starts from the count saved in SharedPreferences, or 0 when none is saved.
     */
    private class Usage
    {
        protected final int mKey;
        protected final String mStringKey;
        protected int mUsages;

        public int getKey() { return mKey; }

        public String getStringKey() { return mStringKey; }

        protected Usage(int key)
        {
            mKey = key;
            mStringKey = mContext.getResources().getString(key);
            mUsages = mPreferences.getInt(mStringKey, 0);
        }

        public void init(int usages)
        {
            // Merging keeps the larger count so a cleared preference cannot lower a count held in
            // the file. Nothing is written back here.
            mUsages = Math.max(mUsages, usages); //Keep the larger usage count
        }

        /**
         * apply() saves the preference without waiting for the write to finish. The file copy is
         * rewritten only when write permission is granted.
         */
        protected void setUsages(int usages)
        {
            mUsages = usages;
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putInt(mStringKey, mUsages);
            editor.apply();
            if (Utils.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) writePersistentStorage();
        }

        public int getUsages() { return mUsages; }

        public void incrementUsages()
        {
            setUsages(mUsages + 1);
        }

        public void clear()
        {
            setUsages(0);
        }
    }

    /**
     * The count only ever moves from 0 to 1, so use and the first-install step just mark the
     * feature as used. clear resets it to 0.
     */
    private class OneTimeUsage extends Usage
    {
        protected OneTimeUsage(int key)
        {
            super(key);
        }

        @Override
        public void incrementUsages()
        {
            if (mUsages == 0)
            {
                setUsages(mUsages + 1);
            }
        }
    }
}
