package com.elrevio.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.OrientationActivity;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.App;

import java.util.Locale;

/**
 * Status bar notifications that bring the user back into the app (push messages, download
 * results).
 */
public final class LauncherUtils {

	private static final String TAG = LauncherUtils.class.getSimpleName();

	/** Extras the splash screen reads from a push notification's launch intent. */
	public static final String EXTRA_PUSH_MESSAGE = "pushNotificationEvent";
	public static final String EXTRA_PUSH_JSON = "_pushNotificationJson";

	public static final String CHANNEL_ID = "es_notifications";

	/** Id of the notification the splash screen clears when the app opens. */
	public static final int NOTIFICATION_ID = 0;

	private static int sStackedId = 1000;

	private LauncherUtils() {
	}

	/**
	 * The intent that starts the app the way the launcher does, carrying a push message and its
	 * JSON for the splash screen.
	 */
	public static Intent getLaunchIntent(Context context, String message, String json) {
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent == null) {
			intent = new Intent(context, OrientationActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(EXTRA_PUSH_MESSAGE, message);
		intent.putExtra(EXTRA_PUSH_JSON, json);
		return intent;
	}

	/**
	 * Posts a notification that opens intent when tapped.
	 *
	 * @param badge   a count shown with the notification when above 0
	 * @param sound   null for silence, "default" for the default sound, else the name of a raw
	 *                resource of the app (extension ignored), falling back to the default sound
	 * @param vibrate vibrate as well
	 * @param flash   blink the notification light
	 */
	public static void generateNotification(Intent intent, Context context, String title, String message, int badge,
			String sound, boolean vibrate, boolean flash) {
		if (context == null) {
			return;
		}
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm == null) {
				return;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				if (nm.getNotificationChannel(CHANNEL_ID) == null) {
					NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getAppName(context),
							NotificationManager.IMPORTANCE_DEFAULT);
					nm.createNotificationChannel(channel);
				}
			}

			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				flags |= PendingIntent.FLAG_IMMUTABLE;
			}
			int id = nextNotificationId();
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(getIcon(context))
					.setContentTitle(Util.blankIfNull(title))
					.setContentText(Util.blankIfNull(message))
					.setStyle(new NotificationCompat.BigTextStyle().bigText(Util.blankIfNull(message)))
					.setTicker(Util.blankIfNull(message))
					.setWhen(System.currentTimeMillis())
					.setAutoCancel(true)
					.setContentIntent(contentIntent);
			if (badge > 0) {
				builder.setNumber(badge);
			}
			Uri soundUri = getSoundUri(context, sound);
			if (soundUri != null) {
				builder.setSound(soundUri);
			}
			if (vibrate) {
				builder.setVibrate(new long[] { 0, 300, 200, 300 });
			}
			if (flash) {
				builder.setLights(Color.WHITE, 500, 1000);
			}
			nm.notify(id, builder.build());
		} catch (Exception e) {
			LogMgr.error(TAG, "Could not post notification", e);
		}
	}

	/**
	 * 0 (the id the splash screen clears) unless the app stacks its push notes, when each gets
	 * its own id.
	 */
	private static synchronized int nextNotificationId() {
		try {
			App app = AppResource.getInstance().getApp();
			if (app != null && app.hasStackedPushNotes()) {
				return sStackedId++;
			}
		} catch (Exception e) {
			// no app yet
		}
		return NOTIFICATION_ID;
	}

	private static int getIcon(Context context) {
		int icon = context.getApplicationInfo().icon;
		return (icon != 0) ? icon : android.R.drawable.stat_notify_chat;
	}

	private static String getAppName(Context context) {
		CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
		return (label == null) ? context.getPackageName() : label.toString();
	}

	private static Uri getSoundUri(Context context, String sound) {
		if (TextUtils.isEmpty(sound)) {
			return null;
		}
		String name = sound.trim();
		if (name.equalsIgnoreCase("default")) {
			return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			name = name.substring(0, dot);
		}
		name = name.toLowerCase(Locale.US);
		int resId = context.getResources().getIdentifier(name, "raw", context.getPackageName());
		if (resId != 0) {
			return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
		}
		return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	}
}
