package com.drabevan.app.controllers;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.activities.StoreActivity;
import com.drabevan.app.models.PlayStoreModel;
import com.drabevan.app.util.GameConstants;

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

/**
 * Process-wide singleton, set by create(). It counts free uses of each premium feature. Counts are
 * stored in shared preferences and, with write permission, also in a file on external storage.
 */
public class PremiumOptionsController {
	public static PremiumOptionsController instance;
	public static void create(Context c, PlayStoreModel psm) {
		instance = new PremiumOptionsController(c, psm);
	}

	protected HashSet<Listener> mListeners = new HashSet<>();
	private boolean mEnabled = true;
	/**
	 * Keyed by the guard's string resource id, which callers pass as "key".
	 */
	private final Map<Integer, Guard> mGuards = new HashMap<>();
	private final SharedPreferences mPreferences;
	private final Context mContext;
	private final PlayStoreModel mPlayStoreModel;

	public interface Listener {
		void onGuardOverLimit();
	}

	private class Guard {
		protected final String mFeatureId;
		protected final int mKey;
		protected final int mLimit;
		protected final String mStringKey;
		protected final int mMessage;
		protected int mUsages;

		public String getFeatureId() {
			return mFeatureId;
		}

		public int getKey() {
			return mKey;
		}

		public String getStringKey() {
			return mStringKey;
		}

		/**
		 * Reads the outer mContext and mPreferences, so guards must be built after those fields
		 * are assigned.
		 */
		private Guard(String featureId, int key, int limit, int message) {
			mFeatureId = featureId;
			mKey = key;
			mLimit = limit;
			mMessage = message;
			mStringKey = mContext.getResources().getString(key);
			mUsages = mPreferences.getInt(mStringKey, 0);

		}

		/**
		 * Keeps the larger count and does not write it back. Example: preferences 3 and file 5
		 * give 5; preferences 5 and file 2 give 5.
		 */
		public void init(int usages) {
			mUsages = Math.max(mUsages, usages);
		}

		/**
		 * Preferences are written asynchronously. The file is rewritten in full, with every
		 * guard's count, on each change.
		 */
		private void setUsages(int usages) {
			mUsages = usages;
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putInt(mStringKey, mUsages);
			editor.apply();
			if (Utils.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				writePersistentStorage();
			}
		}

		/**
		 * Example: with limit 3, the third use makes the guard over limit.
		 */
		public boolean isOverLimit() {
			return mUsages >= mLimit;
		}

		public int getUsages() {
			return mUsages;
		}

		public int getLimit() {
			return mLimit;
		}

		/**
		 * Can be negative, because init may raise the count above the limit.
		 */
		public int usagesLeft() {
			return mLimit - mUsages;
		}

		/**
		 * Stops counting at mLimit.
		 */
		public void incrementUsages() {
			if (!isOverLimit()) {
				setUsages(mUsages + 1);
			}
		}

		public void clear() {
			setUsages(0);
		}

		public int getMessage() {
			return mMessage;
		}
	}

	private PremiumOptionsController(Context c, PlayStoreModel psm) {
		mContext = c;
		mPlayStoreModel = psm;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(c);

		addGuard(new Guard("feature_sng", R.string.guard_sng, GameConstants.LIMIT_SNG, R.string.DIALOG_PREMIUM_SNG_MESSAGE));
		addGuard(new Guard("feature_history", R.string.guard_history, GameConstants.LIMIT_HISTORY, R.string.DIALOG_PREMIUM_HISTORY_MESSAGE));
		addGuard(new Guard("feature_omaha", R.string.guard_omaha, GameConstants.LIMIT_OMAHA, R.string.DIALOG_PREMIUM_OMAHA_MESSAGE));
		addGuard(new Guard("feature_mucking", R.string.guard_muck, GameConstants.LIMIT_MUCK, R.string.DIALOG_PREMIUM_MUCKING_MESSAGE));
		addGuard(new Guard("feature_poking", R.string.guard_poke, GameConstants.LIMIT_POKE, R.string.DIALOG_PREMIUM_POKE_MESSAGE));

		// Runs after every guard is registered, so each one can take its value from the file.
		if (Utils.hasPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			readPersistentStorage();
		}
	}

	public synchronized void addListener(Listener l) {
		mListeners.add(l);
	}

	public synchronized void removeListener(Listener l) {
		mListeners.remove(l);
	}

	/**
	 * Runs after every read, use or clear, not only when a limit is reached. An exception from one
	 * listener is logged and the others are still called.
	 */
	public void onUpdated() {
		for (Listener l : mListeners) {
			try {
				l.onGuardOverLimit();
			} catch(Exception ex) {
				Utils.logException(l + " onUpdated() handler threw an exception", ex);
			}
		}
	}

	public void setEnabled(boolean enabled) {
		mEnabled = enabled;
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	public void readPersistentStorage() {
		Map<String, Integer> usages = new HashMap<>();
		try {
			File file = getPersistentFile();
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			// Refuses every class and proxy. Strings and ints are read without class resolution,
			// so only that data is accepted.
			ObjectInputStream is = new ObjectInputStream(bis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					throw new InvalidClassException(desc.getName(), "Unexpected class in guard storage");
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("Unexpected proxy class in guard storage");
				}
			};
			// File format: an int count, then that many pairs of (String key, int usages). On a
			// missing or bad file, the guards keep their preference values and listeners are still
			// notified.
			int keys = is.readInt();
			for (int i = 0; i < keys; ++i) {
				usages.put((String)is.readObject(), is.readInt());
			}
			is.close();
		} catch (Exception e) {
			Utils.logException("Exception while reading from PremiumOptionsController persistent storage", e);
		}
		for (Guard guard : mGuards.values()) {
			if (usages.containsKey(guard.getStringKey())) {
				guard.init(usages.get(guard.getStringKey()));
			}
		}
		onUpdated();
	}

	private void writePersistentStorage() {
		try {
			makePersistentDir();
			File file = getPersistentFile();
			FileOutputStream fos = new FileOutputStream(file);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			ObjectOutputStream os = new ObjectOutputStream(bos);
			// Pairs follow HashMap order; the reader matches by key, so the order does not matter.
			os.writeInt(mGuards.size());
			for (Guard guard : mGuards.values()) {
				os.writeObject(guard.getStringKey());
				os.writeInt(guard.getUsages());
			}
			os.close();
		} catch (Exception e) {
			Utils.logException("Exception while writing to PremiumOptionsController persistent storage", e);
		}
	}

	private void makePersistentDir() {
		// The result is ignored; an existing directory is fine.
		File file = new File(Environment.getExternalStorageDirectory(), "local");
		file.mkdir();
	}

	private File getPersistentFile() {
		return new File(Environment.getExternalStorageDirectory(), "local" + File.separator + ".guard");
	}

	private void addGuard(Guard c) {
		mGuards.put(c.getKey(), c);
	}

	private void openStore(final Activity context, final Guard guard) {
		Intent intent = new Intent(context, StoreActivity.class);
		intent.putExtra("feature", guard.getFeatureId());
		// The store opens on the guarded feature and reports back with request code 1002.
		context.startActivityForResult(intent, 1002);
	}

	private void showGuardDialog(final Activity context, final Guard guard) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(guard.getMessage()).setTitle(R.string.DIALOG_PREMIUM_TITLE);
		builder
			.setNegativeButton(R.string.DIALOG_PREMIUM_BUTTON_NEGATIVE, null)
			.setPositiveButton(R.string.DIALOG_PREMIUM_BUTTON_POSITIVE, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				openStore(context, guard);
			}
		});
        AlertDialog dialog = builder.create();
		dialog.show();
	}

	public boolean premiumGuard(Activity activity, int key) {
		return premiumGuard(activity, key, false);
	}

	/**
	 * Main thread only. Returns true when the action is blocked and a dialog or the store has been
	 * shown; the caller should then skip the action. When disabled, it always returns false. key
	 * must be a registered guard.
	 */
	public boolean premiumGuard(Activity activity, int key, boolean willOpenStore) {
		Utils.mainThreadAssert("");
		boolean result = false;
		if (mEnabled) {
			Guard guard = mGuards.get(key);
			if (!mPlayStoreModel.hasFeature(guard.getFeatureId()) && guard.isOverLimit()) {
				if (willOpenStore) {
					openStore(activity, guard);
				} else {
					showGuardDialog(activity, guard);
				}
				result = true;
			}
		}
		return result;
	}

	/**
	 * Counts even while disabled, but not once the feature has been bought.
	 */
	public void premiumUsed(int key) {
		Guard guard = mGuards.get(key);
		if (!mPlayStoreModel.hasFeature(guard.getFeatureId())) {
			guard.incrementUsages();
			onUpdated();
		}
	}

	/**
	 * Same test as premiumGuard, without showing any UI.
	 */
	public boolean isOverLimit(int key) {
		boolean result = false;
		if (mEnabled) {
			Guard guard = mGuards.get(key);
			if (!mPlayStoreModel.hasFeature(guard.getFeatureId()) && guard.isOverLimit()) {
				result = true;
			}
		}
		return result;
	}

	public int usagesLeft(int key) {
		Guard guard = mGuards.get(key);
		return guard.usagesLeft();
	}

	/**
	 * Resets every guard to 0. This writes preferences and, with permission, rewrites the file
	 * once per guard.
	 */
	public void clearUsages() {
		for (Guard guard : mGuards.values()) {
			guard.clear();
		}
		onUpdated();
	}
}
