package com.elrevio.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrevio.AppResource;

/**
 * Keeps the version of the app's installed content. It goes up each time new content (such as an
 * expansion patch) is put in place, so the next launch counts as an update (see
 * AppResource.getLaunchBehaviorDestructive).
 */
public class UpdateMgr {
	private static final String TAG = UpdateMgr.class.getSimpleName();
	private static final String PREFS_NAME = "ESUpdatePrefs";
	private static final String CONTENT_VERSION = "_contentVersion";

	private static UpdateMgr sInstance;

	public static synchronized UpdateMgr getInstance() {
		if (sInstance == null) {
			sInstance = new UpdateMgr();
		}
		return sInstance;
	}

	private UpdateMgr() {
	}

	private SharedPreferences getPreferences() {
		return AppResource.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 0 until new content has been installed.
	 */
	public int getContentVersion() {
		return getPreferences().getInt(CONTENT_VERSION, 0);
	}

	/**
	 * Records that new content was installed.
	 */
	public synchronized void updateVersion() {
		int version = getContentVersion() + 1;
		getPreferences().edit().putInt(CONTENT_VERSION, version).commit();
		LogMgr.info(TAG, "Content version now " + version);
	}
}
