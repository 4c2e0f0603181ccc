package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Stand-in for Google's C2DM client library, which PushNotificationManager calls by reflection,
 * together with the C2DM service's part. register() gives this device the id "device-" + sender at
 * once, keeps it and sends the app the service's registration intent (unregister() clears it and
 * sends "unregistered"); deliver() sends the app a push as the service's message intent. The app's
 * own receiver (PushReceiver, in its manifest) gets these intents.
 */
public class C2DMessaging {

	private static final String KEY = "dm_registration";

	public static void register(Context context, String sender) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, "device-" + sender).commit();
		send(context, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "device-" + sender));
	}

	public static void unregister(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove(KEY).commit();
		send(context, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("unregistered", context.getPackageName()));
	}

	public static String getRegistrationId(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, "");
	}

	public static void deliver(Context context, Bundle message) {
		send(context, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(message));
	}

	/** As the service sends them: to the app's package, in its category, to holders of its C2D_MESSAGE permission. */
	private static void send(Context context, Intent intent) {
		String pkg = context.getPackageName();
		context.sendBroadcast(intent.setPackage(pkg).addCategory(pkg), pkg + ".permission.C2D_MESSAGE");
	}
}
