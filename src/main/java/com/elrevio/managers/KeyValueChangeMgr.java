package com.elrevio.managers;

import com.elrevio.other.listener.OnKeyValueChangeListener;
import com.elrevio.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * App-wide key/value properties such as "app/audio/playbackSpeed", read by [[prop:...]] templates.
 * Listeners registered for a key are told each time that key is set, even to the same value.
 */
public class KeyValueChangeMgr {
	private static final String TAG = KeyValueChangeMgr.class.getSimpleName();

	private static final HashMap<String, String> sValues = new HashMap<String, String>();
	private static final HashMap<String, List<OnKeyValueChangeListener>> sAppListeners = new HashMap<String, List<OnKeyValueChangeListener>>();

	/**
	 * A listener is added once per key; adding it again does nothing.
	 */
	public static synchronized void addAppLevelOnKeyValueChangeListener(String key, OnKeyValueChangeListener listener) {
		List<OnKeyValueChangeListener> listeners = sAppListeners.get(key);
		if (listeners == null) {
			listeners = new ArrayList<OnKeyValueChangeListener>();
			sAppListeners.put(key, listeners);
		}
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public static synchronized void removeAppLevelOnKeyValueChangeListener(String key, OnKeyValueChangeListener listener) {
		List<OnKeyValueChangeListener> listeners = sAppListeners.get(key);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * The value as a whole number: 0 when unset or not a number ("2.5" gives 2).
	 */
	public static synchronized int getKeyValue(String key) {
		return (int) Util.zeroDoubleIfNotValid(sValues.get(key));
	}

	/**
	 * The value as stored, or null when unset.
	 */
	public static synchronized String getKeyValueString(String key) {
		return sValues.get(key);
	}

	/**
	 * Stores the value (null removes it) and tells the key's listeners, with the new and previous
	 * values read as numbers.
	 */
	public static void setKeyValue(String key, String value) {
		int previous;
		List<OnKeyValueChangeListener> listeners;
		synchronized (KeyValueChangeMgr.class) {
			previous = getKeyValue(key);
			if (value == null) {
				sValues.remove(key);
			} else {
				sValues.put(key, value);
			}
			List<OnKeyValueChangeListener> registered = sAppListeners.get(key);
			listeners = registered == null ? null : new ArrayList<OnKeyValueChangeListener>(registered);
		}
		LogMgr.verbose(TAG, String.format("%s = %s", key, value));
		if (listeners != null) {
			int current = getKeyValue(key);
			for (OnKeyValueChangeListener listener : listeners) {
				listener.valueChanged(current, previous);
			}
		}
	}
}
