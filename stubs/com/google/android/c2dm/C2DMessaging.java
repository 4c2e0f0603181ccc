package com.google.android.c2dm;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elrevio.other.c2dm.PushNotificationManager;

/**
 * Stand-in for Google's C2DM client library, which PushNotificationManager calls by reflection.
 * register() gives this device the id "device-" + sender at once and, as the app's receiver does
 * on registration, sends it to the app's registration server; deliver() hands a received push to
 * the app as the receiver's onMessage does.
 */
public class C2DMessaging {

	private static final String KEY = "dm_registration";

	public static void register(Context context, String sender) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, "device-" + sender).commit();
		PushNotificationManager.registerOnServer();
	}

	public static void unregister(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY).commit();
	}

	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "");
	}

	public static void deliver(Context context, Bundle message) {
		PushNotificationManager.handleNotification(context, message);
	}
}
