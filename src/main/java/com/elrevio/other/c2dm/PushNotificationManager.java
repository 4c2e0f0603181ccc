/*
 * Receives push payloads and manages push subscription. When a push arrives while the app is
 * paused, handleNotification checks the sender against PUSH_PROJECT_ID and parses the "alert"
 * JSON. It then either posts a status-bar notification or stores the JSON in the dictionary. While
 * the app is running, it stores the JSON and fires a "pushNotification" app event. Subscription
 * goes through the Urban Airship wrapper and/or C2DM, which is reached by reflection, depending on
 * the app's push type. Server registration posts in the background, records the outcome under
 * ES_PUSH_SERVER_UPDATED and retries once, using the shared static postAttempts counter.
 */
package com.elrevio.other.c2dm;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.R;
import com.elrevio.SplashScreenActivity;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.App;
import com.elrevio.thirdparty.urbanairship.UrbanAirshipWrapper;
import com.elrevio.util.LauncherUtils;
import com.elrevio.util.Template;
import com.elrevio.util.URLRequest;
import com.elrevio.util.URLRequestDelegate;
import com.elrevio.util.Util;

import java.lang.reflect.Method;

import org.apache.http.HttpResponse;
import org.json.JSONObject;

public class PushNotificationManager {

	// ===============================================================
	// Constants and variables
	// ===============================================================

	public static final String PUSH_NOTIFICATION_FROM_BACKGROUND = "fromBackground";

	/**
	 * Read from default shared preferences under "projectID" when the class loads; it is empty
	 * until the static block below fills it. It is not final because that block reassigns it.
	 */
	public static String PUSH_PROJECT_ID = PreferenceManager.getDefaultSharedPreferences(AppResource.getInstance()).getString("projectID", "");
	public static final String ES_PUSH_SERVER_UPDATED = "push_server_updated";

	public static final String PUSH_PROJECT_ID_KEY = "projectID";

	public static final String PUSH_KEY_MESSAGE = "message";
	public static final String PUSH_KEY_EXTRA = "extra";

	private static final String TAG = PushNotificationManager.class.getSimpleName();
	/**
	 * Counts failed registration posts across calls; registerOnServerSuccess and the second
	 * consecutive failure both reset it to 0.
	 */
	private static int postAttempts = 0;

	static {
		// The static block runs after the field initializers, so PUSH_PROJECT_ID already holds the
		// stored value. Only an empty value is replaced by the app's configured id, which is saved
		// with commit so later class loads read it directly. If that id is empty too, the
		// preference stays empty and this runs again next time.
		if (TextUtils.isEmpty(PUSH_PROJECT_ID)) {
			String senderID = AppResource.getInstance().getApp().getPushProjectID();
			PreferenceManager.getDefaultSharedPreferences(AppResource.getInstance()).edit().putString(PUSH_PROJECT_ID_KEY, senderID).commit();
			PUSH_PROJECT_ID = senderID;
		}
		postAttempts = 0;
	}
	
	// ===============================================================
	// Methods
	// ===============================================================

	
	/***
	 * Method called when a push notification is received. If the app is paused and the
	 * push asks for a notification, one is added to the status bar. Otherwise the push
	 * notification data is stored as a string in the dictionary under "_pushNotificationJson";
	 * when the app is running a "pushNotification" app event is fired as well.
	 * 
	 * @param context
	 * @param bundle
	 */
	public static void handleNotification(Context context, Bundle bundle) {
		// Shown by the status-bar notification if parsing fails before "message" is read.
		String message = "Default Msg";

		if (AppResource.getInstance().isAppPaused()) {
			LogMgr.info(TAG, "handleNotification paused");
			JSONObject json;
			String jsonString;
			String senderId;
			String title = "Default Title";
			String alert = null;

			boolean notification = false;
			boolean vibrate = false;
			boolean flash = false;
			int badge = 0;

			// Pushes without "from" are dropped silently; a sender that differs from
			// PUSH_PROJECT_ID (ignoring case) is logged and dropped.
			if (bundle.getString("from") != null) {
				senderId = bundle.getString("from");
				if (senderId != null && senderId.equalsIgnoreCase(PUSH_PROJECT_ID)) {
					String alertString = bundle.getString("alert");
					jsonString = alertString;
					if (alertString != null) {
						if (!TextUtils.isEmpty(alertString)) {
							// The getters throw when a key is missing or has the wrong type, so
							// values read before the failure are kept and later ones keep their
							// defaults. jsonString stays the raw alert text because it is only
							// replaced after every read succeeds. For example, a payload without
							// "sound" sets title and message, but notification stays false, so the
							// raw text goes to the dictionary.
							try {
								json = new JSONObject(alertString);
								title = json.getString("title");
								message = json.getString("message");
								alert = json.getString("sound");
								notification = json.getBoolean("notification");
								vibrate = json.getBoolean("vibrate");
								flash = json.getBoolean("flash");
								badge = json.getInt("badge");
								// Set to "true" here and to "" in the running branch, so whoever
								// reads the stored JSON can tell which path produced it.
								json.put(PUSH_NOTIFICATION_FROM_BACKGROUND, "true");
								// Extra data is copied under "extra" only when present and
								// non-empty.
								if (bundle.containsKey("extra_data")) {
									String extra_data = bundle.getString("extra_data");
									if (!TextUtils.isEmpty(extra_data)) {
										json.put(PUSH_KEY_EXTRA, extra_data);
									}
								}
								jsonString = json.toString();
							} catch (Exception e) {
								LogMgr.warn(TAG, e);
							}
						} else {
							// An empty alert leaves notification false, so an empty string is
							// stored in the dictionary.
							jsonString = "";
						}

						// The launch intent carries the message and JSON so the notification can
						// reopen the app with the payload; otherwise the JSON waits in the
						// dictionary under "_pushNotificationJson".
						if (notification) {
							Intent serviceIntent = LauncherUtils.getLaunchIntent(context, message, jsonString);
							LauncherUtils.generateNotification(serviceIntent, context, title, message, badge, alert, vibrate, flash);
						} else {
							DictMgr.getInstance().setDictValue("_pushNotificationJson", jsonString);
						}
					} else {
						LogMgr.error(TAG, "No \"alert\" node in JSON");
					}
				} else {
					LogMgr.error(TAG, String.format("Sender Id Not valid: %s", senderId));
				}

			}
		} else {
			LogMgr.info(TAG, "handleNotification not paused");

			JSONObject json;
			try {
				// The running branch does no sender check. A missing or invalid alert is logged
				// and leaves the dictionary unchanged, but the app event below is still fired.
				json = new JSONObject(bundle.getString("alert"));
				json.put(PUSH_NOTIFICATION_FROM_BACKGROUND, "");
				if (bundle.containsKey("extra_data")) {
					String extra_data = bundle.getString("extra_data");
					if (!TextUtils.isEmpty(extra_data)) {
						json.put(PUSH_KEY_EXTRA, extra_data);
					}
				}

				DictMgr.getInstance().setDictValue("_pushNotificationJson", json.toString());
			} catch (Exception e) {
				LogMgr.error(TAG, e);
			}
			AppResource.getInstance().handleAppEventUsingHandler("pushNotification");
		}
	}

	// ===============================================================
	// Public
	// ===============================================================

	public static Dialog displayPushConfirmationDialog(final SplashScreenActivity context) {
		// The dialog is not cancelable, so the user must pick a button. Both buttons save the
		// choice under "push_notification" and start the app with "launch". Only OK registers with
		// C2DM, and it does so regardless of the app's push type.
		AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
		builder.setTitle(R.string.push_title).setMessage(R.string.push_msg).setCancelable(false).setPositiveButton(R.string.push_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_notification", true).commit();
				C2DMessagingRegister(context, PUSH_PROJECT_ID);
				// Start app normally
				context.handleEvent("launch");
				AppResource.getInstance().setLaunch(false);
			}
		}).setNegativeButton(R.string.push_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("push_notification", false).commit();
				// Start app normally
				context.handleEvent("launch");
				AppResource.getInstance().setLaunch(false);
			}
		});
		return builder.create();
	}

	public static boolean isSubscribedToPush() {
		// Urban Airship reports its own state. Every other push type reads the preference written
		// by the confirmation dialog, defaulting to false.
		return AppResource.getInstance().getApp().getPushType() == App.PUSH_TYPE.URBANAIRSHIP ? UrbanAirshipWrapper.getInstance().isSubscribedToPush() : PreferenceManager.getDefaultSharedPreferences(AppResource.getInstance()).getBoolean("push_notification", false);
	}

	public static void subscribeToPush(Context context) {
		// ELREVIO registers with C2DM only, and other push types do nothing. This method writes
		// nothing to the "push_notification" preference itself.
		switch (AppResource.getInstance().getApp().getPushType()) {
		case URBANAIRSHIP:
			UrbanAirshipWrapper.getInstance().subscribeToPush();
			// falls through to register with C2DM as well
		case ELREVIO:
			C2DMessagingRegister(context, PUSH_PROJECT_ID);
			break;
		default:
			break;
		}
	}

	public static void unsubscribeToPush(Context context) {
		// Mirrors subscribeToPush; other push types are left untouched.
		switch (AppResource.getInstance().getApp().getPushType()) {
		case URBANAIRSHIP:
			UrbanAirshipWrapper.getInstance().unsubscribeToPush();
			// falls through to unregister from C2DM as well
		case ELREVIO:
			C2DMessagingUnregister(context);
			break;
		default:
			break;
		}
	}

	/**
	 * Displays a dialog telling that the C2DM email is missing, then launches the app.
	 */
	public static Dialog displayPushMissingEmailDialog(final SplashScreenActivity context) {
		// Unlike the confirmation dialog, this dialog records no preference and does not clear the
		// launch flag before starting the app.
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.push_title).setMessage("Missing CTDM Email listed under Android Tab in ElreVio Builder").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				// Start app normally
				context.handleEvent("launch");
			}
		});
		return builder.create();
	}

	// ===============================================================
	// Private
	// ===============================================================

	public static void registerOnServer() {
		final App app = AppResource.getInstance().getApp();

		// With no app there is no URL to post to, so this logs and returns without counting an
		// attempt or retrying.
		if (app == null) {
			LogMgr.error(TAG, "App was null while trying to register to Push server. Has the process been killed by android?");
		} else {
			// The configured registration URL is passed through Template.expand before the request
			// is sent.
			String urlString = Template.expand(app.getPushRegistrationUrl());
			LogMgr.info(TAG, String.format("GCM server succeeded. Sending register to server [%s]", urlString));

			URLRequest request = new URLRequest(urlString);
			// Only status 200 counts as success with returned data. A download to a file is
			// treated as success with the file path, and any other status or error goes to
			// registerOnServerFailed.
			request.startInBackground(new URLRequestDelegate() {
				@Override
				public void finishWithData(URLRequest request, StringBuilder data) {
					HttpResponse response = request.getHttpResponse();
					if (response.getStatusLine().getStatusCode() == 200) {
						registerOnServerSuccess(data.toString());
					} else {
						registerOnServerFailed(request);
					}
				}

				@Override
				public void finishWithFile(String filepath) {
					registerOnServerSuccess(filepath);
				}

				@Override
				public void failedWithError(URLRequest request, String error) {
					registerOnServerFailed(request);
				}
			});
		}
	}

	private static void registerOnServerSuccess(String data) {
		postAttempts = 0;
		// Success clears the retry counter and records that the server now knows this device.
		PreferenceManager.getDefaultSharedPreferences(AppResource.getInstance()).edit().putBoolean(ES_PUSH_SERVER_UPDATED, true).commit();
		LogMgr.info(TAG, "Push registerOnServerSuccess");
	}

	private static void registerOnServerFailed(URLRequest request) {
		// The flag is cleared first so a failed registration is recorded even if the retry below
		// later succeeds.
		PreferenceManager.getDefaultSharedPreferences(AppResource.getInstance()).edit().putBoolean(ES_PUSH_SERVER_UPDATED, false).commit();
		HttpResponse response = request.getHttpResponse();
		if (response == null) {
			LogMgr.info(TAG, String.format("[Warning: Register to server no reponse: [%s]", request.getUrl().toString()));
		} else {
			LogMgr.info(TAG, String.format("[Warning: Register to server failed: [Response: %s] [url: %s]", response.getStatusLine().toString(), request.getUrl().toString()));
		}

		// retry once
		if (postAttempts++ < 1) {
			// Worked trace: on the first failure postAttempts is 0, 0 < 1 holds and it becomes 1,
			// so one retry is sent. If that fails, 1 < 1 is false and the counter is reset to 0,
			// so each chain sends at most two requests.
			registerOnServer();
		} else {
			postAttempts = 0;
		}
	}

	// ===============================================================
	// C2DM specific code.
	// ===============================================================

	private static void C2DMessagingRegister(Context context, String projectNumber) {
		// The C2DM class is looked up by name, so it need not be present at build time. A fresh
		// instance is made with its no-argument constructor, and any failure (missing class,
		// method or constructor, or an exception from register) only logs a warning.
		try {
			Class<?> c2DMClass = Class.forName("com.google.android.c2dm.C2DMessaging");
			Method register = c2DMClass.getDeclaredMethod("register", Context.class, String.class);
			if (register != null) {
				Object obj = c2DMClass.newInstance();
				register.invoke(obj, context, projectNumber);
			}
		} catch (Exception ignore) {
			LogMgr.warn(TAG, "Attempt to communicate with com.google.android.c2dm.C2DMessaging when class not present.");
		}
	}

	private static void C2DMessagingUnregister(Context context) {
		try {
			Class<?> c2DMClass = Class.forName("com.google.android.c2dm.C2DMessaging");
			Method unregister;
			// Same reflective pattern as registration; failures are only logged.
			unregister = c2DMClass.getDeclaredMethod("unregister", Context.class);
			if (unregister != null) {
				Object obj = c2DMClass.newInstance();
				unregister.invoke(obj, context);
			}
		} catch (Exception ignore) {
			LogMgr.warn(TAG, "Attempt to communicate with com.google.android.c2dm.C2DMessaging when class not present.");
		}
	}

	public static String getC2DMRegistrationId(Context context) {
		// The id stays empty when the reflective call fails, so callers get an empty string rather
		// than an exception.
		String id = "";
		try {
			Class<?> c2DMClass = Class.forName("com.google.android.c2dm.C2DMessaging");
			Method getRegistrationId = c2DMClass.getDeclaredMethod("getRegistrationId", Context.class);
			if (getRegistrationId != null) {
				Object obj = c2DMClass.newInstance();
				id = (String) getRegistrationId.invoke(obj, context);
			}
		} catch (Exception ignore) {
			LogMgr.warn(TAG, "Attempt to communicate with com.google.android.c2dm.C2DMessaging when class not present.");
		}

		return Util.blankIfNull(id);
	}

}
