/*
 * Keeps an in-memory copy of boolean preferences and hint-shown flags backed by the default
 * SharedPreferences, and tells registered listeners when they change. Each setting is stored under
 * its resource id and, for change callbacks, under the string that id resolves to; hints sit in a
 * separate map keyed by id only. Writes go to SharedPreferences via apply, and the registered
 * change callback then refreshes the cached value and notifies listeners by resource id.
 * Settings.create must run before instance is used, and the SETTINGS_DEFAULT_VALUE fields must be
 * set beforehand since the constructor reads them.
 */
package com.drabevan.app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.drabevan.app.R;
import com.drabevan.app.Utils;
import com.drabevan.app.models.InAppModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Settings implements SharedPreferences.OnSharedPreferenceChangeListener {
	public static void create(Context context) {
		instance = new Settings(context);
	}

	public Collection<Setting> getAll() {
		return mMap.values();
	}

	/**
	 * mContext and mPreferences are assigned before any addSetting call because each setting's
	 * constructor resolves its key through mContext and reads its current value from mPreferences.
	 */
	private Settings(Context context) {
		mContext = context;
		mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		mPreferences.registerOnSharedPreferenceChangeListener(this);
		addSetting(new BooleanSetting(R.string.pref_sound, SettingsConstants.SETTINGS_DEFAULT_VALUE_SOUND));
		addSetting(new BooleanSetting(R.string.pref_vibration, SettingsConstants.SETTINGS_DEFAULT_VALUE_VIBRATION));
		addSetting(new BooleanSetting(R.string.pref_double_tap, SettingsConstants.SETTINGS_DEFAULT_VALUE_CHECK_GESTURE));
		addSetting(new BooleanSetting(R.string.pref_double_swipe, SettingsConstants.SETTINGS_DEFAULT_VALUE_FOLD_GESTURE));
		addSetting(new BooleanSetting(R.string.pref_shake, SettingsConstants.SETTINGS_DEFAULT_VALUE_SHAKE_GESTURE));
		addSetting(new BooleanSetting(R.string.pref_auto_muck, SettingsConstants.SETTINGS_DEFAULT_VALUE_AUTO_MUCK));
		addSetting(new BooleanSetting(R.string.pref_auto_connect, SettingsConstants.SETTINGS_DEFAULT_VALUE_AUTO_CONNECT));
		addSetting(new BooleanSetting(R.string.pref_four_colored_deck, SettingsConstants.SETTINGS_DEFAULT_VALUE_FOUR_COLORED_DECK));
		addSetting(new BooleanSetting(R.string.pref_auto_seat, true));
		addSetting(new BooleanSetting(R.string.pref_save_state, false));
		addSetting(new BooleanSetting(R.string.pref_auto_play, false));
		addSetting(new BooleanSetting(R.string.pref_show_dev_options, false));
		addSetting(new BooleanSetting(R.string.pref_allow_host_leave_table, false));
		addSetting(new BooleanSetting(R.string.pref_sign_out_on_leave_table, true));
		addSetting(new BooleanSetting(R.string.pref_auto_join_table, true));
		addSetting(new BooleanSetting(R.string.pref_use_test_purchase, true));
		addSetting(new BooleanSetting(R.string.pref_disable_ping, false));

		addSetting(new BooleanSetting(R.string.pref_debug_feature_premium, false));
		addSetting(new BooleanSetting(R.string.pref_debug_feature_sng, false));
		addSetting(new BooleanSetting(R.string.pref_debug_feature_save, false));
		addSetting(new BooleanSetting(R.string.pref_debug_feature_history, false));
		addSetting(new BooleanSetting(R.string.pref_debug_feature_omaha, false));
		addSetting(new BooleanSetting(R.string.pref_debug_feature_muck, false));
		addSetting(new BooleanSetting(R.string.pref_debug_feature_poke, false));
		
		addHint(new HintSetting(R.string.hint_check_shown));
		addHint(new HintSetting(R.string.hint_fold_shown));
		addHint(new HintSetting(R.string.hint_hero_cards_shown));
		addHint(new HintSetting(R.string.hint_disconnect_show));
		addHint(new HintSetting(R.string.hint_auto_muck));
		addHint(new HintSetting(R.string.hint_hotspot));
	}

	/**
	 * Registering the same resource id twice replaces the earlier setting in both maps.
	 */
	private void addSetting(Settings.Setting property) {
		mMap.put(property.getKey(), property);
		mMapStrings.put(property.getStringKey(), property);
	}

	private void addHint(Settings.HintSetting property) {
		mHintsMap.put(property.getKey(), property);
	}

	/**
	 * Only keys registered through addSetting are handled; hint keys and a null key are ignored,
	 * so hint changes reach listeners only through clearHints.
	 */
	public synchronized void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		Utils.logWarning("[" + key + "] Preference changed");
		if (key != null && mMapStrings.containsKey(key)) {
			Setting property = mMapStrings.get(key);
			property.update();
			onSettingUpdated(property);
		}
	}

	public synchronized void addListener(Listener delegate) {
		mListeners.add(delegate);
	}

	public synchronized void removeListener(Listener delegate) {
		mListeners.remove(delegate);
	}

	private synchronized void onSettingUpdated(Setting property) {
		for (Listener delegate : mListeners) {
			delegate.onSettingUpdated(property.getKey());
		}
	}

	private synchronized void onHintsCleared() {
		for (Listener delegate : mListeners) {
			delegate.onHintsCleared();
		}
	}

	/**
	 * Throws for ids not added with addSetting, including hint ids, which live only in mHintsMap.
	 */
	public synchronized Object getSettingValue(int propertyKey) {
		if (!mMap.containsKey(propertyKey)) {
			throw new RuntimeException("No such property");
		} else {
			return mMap.get(propertyKey).getValue();
		}
	}

	/**
	 * The cast holds because every entry in mMap is a BooleanSetting.
	 */
	public synchronized boolean isOn(int propertyKey) {
		return (Boolean) getSettingValue(propertyKey);
	}

	public synchronized void set(int propertyKey, boolean value) {
		if (!mMap.containsKey(propertyKey)) {
			throw new RuntimeException("No such property");
		} else {
			Setting property = mMap.get(propertyKey);
			set(property, value);
		}
	}

	private synchronized void set(Settings.Setting property, boolean value) {
		property.setValue(value);
	}

	/**
	 * Returns true at the first setting whose current value differs from its default; hints are
	 * not checked.
	 */
	public boolean wasAnySettingChanged() {
		for (Setting property : mMap.values()) {
			if (property.getValue() != property.getDefaultValue()) {
				return true;
			}
		}
		return false;
	}

	public void markHintShown(int propertyKey) {
		if (!mHintsMap.containsKey(propertyKey)) {
			throw new RuntimeException("No such hint");
		} else {
			HintSetting property = mHintsMap.get(propertyKey);
			// Skips the write when the hint is already marked, avoiding a redundant preference
			// write.
			if (!property.isMarked()) {
				property.mark();
			}
		}
	}

	/**
	 * Listeners are told explicitly here because hint keys are not in mMapStrings, so the change
	 * callback does not report them.
	 */
	public void clearHints() {
		for (HintSetting property : mHintsMap.values()) {
			property.clear();
		}
		onHintsCleared();
	}

	/**
	 * Writes each setting's default back into preferences; hints keep their state.
	 */
	public void resetSettings() {
		for (Setting property : mMap.values()) {
			set(property, (Boolean) property.getDefaultValue());
		}
	}

	public boolean wasAnyHintShown() {
		for (HintSetting property : mHintsMap.values()) {
			if (property.isMarked()) {
				return true;
			}
		}
		return false;
	}

	public boolean wasHintShown(int propertyKey) {
		if (!mHintsMap.containsKey(propertyKey)) {
			throw new RuntimeException("No such hint");
		} else {
			return mHintsMap.get(propertyKey).isMarked();
		}
	}
	
	/**
	 * Maps a purchase id to its matching debug feature flag and stores whether it is owned, e.g.
	 * an owned "feature_omaha" sets pref_debug_feature_omaha to true. Unknown ids leave property
	 * at -1 so nothing is written; getId must not return null, since a switch on a null String
	 * throws NullPointerException.
	 */
	public void setFeature(InAppModel model) {
		int property = -1;
		switch (model.getId()) {
			case "unlocked_version": property = R.string.pref_debug_feature_premium; break;
			case "feature_sng": property = R.string.pref_debug_feature_sng; break;
			case "feature_saving": property = R.string.pref_debug_feature_save; break;
			case "feature_history": property = R.string.pref_debug_feature_history; break;
			case "feature_omaha": property = R.string.pref_debug_feature_omaha; break;
			case "feature_mucking": property = R.string.pref_debug_feature_muck; break;
			case "feature_poking": property = R.string.pref_debug_feature_poke; break;
		}
		
		if (property >= 0) {
			set(property, model.isOwned());
		}
	}
	
	public static Settings instance;
	private final Context mContext;
	private final SharedPreferences mPreferences;
	private Map<Integer, HintSetting> mHintsMap = new HashMap<Integer, HintSetting>();
	private Map<Integer, Setting> mMap = new HashMap<Integer, Setting>();
	private Map<String, Setting> mMapStrings = new HashMap<String, Setting>();
	/**
	 * A HashSet, so adding a listener twice keeps one entry and the notification order is
	 * unspecified.
	 */
	private Set<Listener> mListeners = new HashSet<Listener>();

	public interface Listener {
		public void onSettingUpdated(int key);
		public void onHintsCleared();
	}

	/**
	 * Inner rather than static, since each setting reads mContext and mPreferences of the
	 * enclosing Settings.
	 */
	public abstract class Setting {
		public abstract Object getDefaultValue();
		public abstract void setValue(Object value);
		public abstract void update();

		public Setting(int propertyKey) {
			mKey = propertyKey;
			mStringKey = mContext.getResources().getString(propertyKey);
		}

		public int getKey() {
			return mKey;
		}

		public String getStringKey() {
			return mStringKey;
		}

		public Object getValue() {
			return mValue;
		}
		/**
		 * Cached copy of the stored value, refreshed by update and setValue rather than read from
		 * preferences on each getValue.
		 */
		protected Object mValue;
		protected final int mKey;
		protected final String mStringKey;
	}

	public class BooleanSetting extends Setting {
		public BooleanSetting(int key, boolean defaultValue) {
			super(key);
			mDefaultValue = defaultValue;
			update();
		}

		public Object getDefaultValue() {
			return mDefaultValue;
		}

		/**
		 * Updates the cache after queuing the write with apply, which saves asynchronously; the
		 * value passed must be a Boolean or the cast throws.
		 */
		public void setValue(Object value) {
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean(mStringKey, (Boolean) value);
			editor.apply();
			mValue = value;
		}

		/**
		 * Falls back to the default when the key has never been written.
		 */
		public void update() {
			mValue = mPreferences.getBoolean(mStringKey, mDefaultValue);
		}

		protected final boolean mDefaultValue;
	}

	/**
	 * Hint flag that reads false when never stored; mark and clear persist through setValue.
	 */
	public class HintSetting extends Settings.BooleanSetting {
		public HintSetting(int key) {
			super(key, false);
			update();
		}

		public void mark() {
			setValue(true);
		}

		public void clear() {
			setValue(false);
		}

		public boolean isMarked() {
			return (Boolean) mValue;
		}
	}
}
