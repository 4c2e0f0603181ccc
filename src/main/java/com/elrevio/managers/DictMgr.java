package com.elrevio.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevio.AppResource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's dictionary of variables ([[var:key]] / [[dict:key]] templates, set_value actions ...).
 * Values live in memory; a key saved as a preference is also kept in the app's shared preferences
 * and comes back into the dictionary on the next start.
 */
public class DictMgr {
	private static final String TAG = DictMgr.class.getSimpleName();
	private static final String PREFS_NAME = "ESDictionaryPrefs";

	private static DictMgr sInstance;

	private final ConcurrentHashMap<String, String> mDict = new ConcurrentHashMap<String, String>();

	public static synchronized DictMgr getInstance() {
		if (sInstance == null) {
			sInstance = new DictMgr();
			sInstance.loadPreferences();
		}
		return sInstance;
	}

	private DictMgr() {
	}

	private SharedPreferences getPreferences() {
		return AppResource.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Null for an unknown key.
	 */
	public String getDictValueForKey(String key) {
		return key == null ? null : mDict.get(key);
	}

	public void setDictValue(String key, Object value) {
		setDictValue(key, value, true);
	}

	/**
	 * Stores String.valueOf(value); a null value removes the key. log false keeps frequent
	 * updates (such as the orientation) out of the log.
	 */
	public void setDictValue(String key, Object value, boolean log) {
		if (key == null) {
			return;
		}
		if (value == null) {
			mDict.remove(key);
		} else {
			mDict.put(key, String.valueOf(value));
		}
		if (log) {
			LogMgr.verbose(TAG, String.format("%s = %s", key, value));
		}
	}

	/**
	 * Removes the key from the dictionary (not from the saved preferences) and returns its value.
	 */
	public String removeDictValueForKey(String key) {
		return key == null ? null : mDict.remove(key);
	}

	/**
	 * Copies every saved preference into the dictionary, replacing the values held there.
	 */
	public void loadPreferences() {
		for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
			if (entry.getValue() != null) {
				mDict.put(entry.getKey(), String.valueOf(entry.getValue()));
			}
		}
	}

	/**
	 * Saves the key's current dictionary value as a preference; a key with no value removes the
	 * preference.
	 */
	public void savePreferenceForKey(String key) {
		String value = getDictValueForKey(key);
		if (value == null) {
			getPreferences().edit().remove(key).commit();
		} else {
			getPreferences().edit().putString(key, value).commit();
		}
	}

	/**
	 * Sets the key in the dictionary and saves it as a preference.
	 */
	public void updatePreferenceForKey(String key, String value) {
		setDictValue(key, value);
		savePreferenceForKey(key);
	}

	/**
	 * Deletes the saved preference and the dictionary value.
	 */
	public void removePreferenceForKey(String key) {
		getPreferences().edit().remove(key).commit();
		removeDictValueForKey(key);
	}
}
