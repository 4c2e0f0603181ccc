package com.elrevio.other.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elrevio.managers.LogMgr;

/**
 * The app's receiver for the C2DM service, declared in the manifest. A registration is sent on to
 * the app's push server (the id stays with the C2DM library, where getC2DMRegistrationId reads
 * it), a message goes to handleNotification with the intent's extras, an error is logged.
 */
public class PushReceiver extends BroadcastReceiver {

	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private static final String TAG = PushReceiver.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		if (REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("error") != null) {
				LogMgr.error(TAG, "C2DM registration failed: " + intent.getStringExtra("error"));
			} else if (intent.getStringExtra("unregistered") != null) {
				LogMgr.info(TAG, "C2DM unregistered");
			} else if (intent.getStringExtra("registration_id") != null) {
				PushNotificationManager.registerOnServer();
			}
		} else if (RECEIVE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			PushNotificationManager.handleNotification(context, extras != null ? extras : new Bundle());
		}
	}
}
