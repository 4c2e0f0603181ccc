package com.elrevio.thirdparty.urbanairship;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elrevio.AppResource;
import com.elrevio.R;
import com.elrevio.SplashScreenActivity;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.Util;

import java.lang.reflect.Method;

/**
 * The app's side of the Urban Airship push provider (apps whose push type is "urbanairship").
 * <p>
 * The user's choice is kept in the "push_notification" preference, the same one the platform's
 * own push uses. When the provider's library is part of the build (com.urbanairship.UAirship) the
 * choice, the channel id and the activity starts and stops are handed to it; without it the
 * wrapper only keeps the choice and the channel id is "".
 */
public class UrbanAirshipWrapper {

	private static final String TAG = UrbanAirshipWrapper.class.getSimpleName();

	public static final String PREF_PUSH_NOTIFICATION = "push_notification";

	private static final String UAIRSHIP_CLASS = "com.urbanairship.UAirship";
	private static final String ANALYTICS_CLASS = "com.urbanairship.analytics.Analytics";

	private static UrbanAirshipWrapper sInstance;

	public static synchronized UrbanAirshipWrapper getInstance() {
		if (sInstance == null) {
			sInstance = new UrbanAirshipWrapper();
		}
		return sInstance;
	}

	private UrbanAirshipWrapper() {
	}

	// ===============================================================
	// Activity lifecycle
	// ===============================================================

	public void onStart(Activity activity) {
		invokeStatic(ANALYTICS_CLASS, "activityStarted", activity);
	}

	public void onStop(Activity activity) {
		invokeStatic(ANALYTICS_CLASS, "activityStopped", activity);
	}

	// ===============================================================
	// Subscription
	// ===============================================================

	/**
	 * Asks whether to receive push notifications. Either answer is stored, then the app's "launch"
	 * event runs and the launch flag is cleared.
	 */
	public Dialog displayPushConfirmationDialog(final SplashScreenActivity context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(R.string.push_title).setMessage(R.string.push_msg).setCancelable(false)
				.setPositiveButton(R.string.push_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						subscribeToPush();
						context.handleEvent("launch");
						AppResource.getInstance().setLaunch(false);
					}
				}).setNegativeButton(R.string.push_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						unsubscribeToPush();
						context.handleEvent("launch");
						AppResource.getInstance().setLaunch(false);
					}
				});
		return builder.create();
	}

	public boolean isSubscribedToPush() {
		return getPreferences().getBoolean(PREF_PUSH_NOTIFICATION, false);
	}

	public void subscribeToPush() {
		setSubscribed(true);
	}

	public void unsubscribeToPush() {
		setSubscribed(false);
	}

	private void setSubscribed(boolean subscribed) {
		getPreferences().edit().putBoolean(PREF_PUSH_NOTIFICATION, subscribed).commit();
		LogMgr.info(TAG, subscribed ? "Subscribed to push" : "Unsubscribed from push");
		Object pushManager = getPushManager();
		if (pushManager != null) {
			try {
				Method m = pushManager.getClass().getMethod("setUserNotificationsEnabled", boolean.class);
				m.invoke(pushManager, subscribed);
			} catch (Exception e) {
				LogMgr.warn(TAG, e);
			}
		}
	}

	/**
	 * The provider's id for this device, or "" when it has none (or the library is not there).
	 */
	public String getChannelId() {
		Object pushManager = getPushManager();
		if (pushManager != null) {
			try {
				Method m = pushManager.getClass().getMethod("getChannelId");
				return Util.blankIfNull((String) m.invoke(pushManager));
			} catch (Exception e) {
				LogMgr.warn(TAG, e);
			}
		}
		return "";
	}

	// ===============================================================
	// Private
	// ===============================================================

	private SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(AppResource.getInstance());
	}

	/**
	 * UAirship.shared().getPushManager(), or null without the library.
	 */
	private Object getPushManager() {
		try {
			Class<?> c = Class.forName(UAIRSHIP_CLASS);
			Object shared = c.getMethod("shared").invoke(null);
			return (shared == null) ? null : shared.getClass().getMethod("getPushManager").invoke(shared);
		} catch (ClassNotFoundException e) {
			return null;
		} catch (Exception e) {
			LogMgr.warn(TAG, e);
			return null;
		}
	}

	private static void invokeStatic(String className, String methodName, Activity activity) {
		try {
			Class<?> c = Class.forName(className);
			c.getMethod(methodName, Activity.class).invoke(null, activity);
		} catch (ClassNotFoundException e) {
			// library not in the build
		} catch (Exception e) {
			LogMgr.verbose(TAG, String.format("%s.%s failed: %s", className, methodName, e));
		}
	}
}
