package com.elrevio.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.elrevio.managers.LogMgr;

/**
 * Keeps track of the device's network connection. Declared in the manifest for
 * android.net.conn.CONNECTIVITY_CHANGE; the launch sets the starting value.
 * <p>
 * The type is ConnectivityManager's network type (TYPE_WIFI is 1, TYPE_MOBILE 0, ...), or -1 with
 * no connection. The text is "wifi", "cellular", "ethernet", "other" or "none".
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	private static final String TAG = ConnectionChangeReceiver.class.getSimpleName();

	public static final int TYPE_NONE = -1;

	public static final String TEXT_WIFI = "wifi";
	public static final String TEXT_CELLULAR = "cellular";
	public static final String TEXT_ETHERNET = "ethernet";
	public static final String TEXT_OTHER = "other";
	public static final String TEXT_NONE = "none";

	private static volatile int sConnectivityType = TYPE_NONE;

	/** Registered at run time too: newer systems no longer send this broadcast to manifest receivers. */
	private static ConnectionChangeReceiver sRuntimeReceiver;

	@Override
	public void onReceive(Context context, Intent intent) {
		setConnectivityType(context);
	}

	/**
	 * Reads the current connection from the system.
	 */
	@SuppressWarnings("deprecation")
	public static void setConnectivityType(Context context) {
		registerAtRuntime(context);
		int type = TYPE_NONE;
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = (cm == null) ? null : cm.getActiveNetworkInfo();
			if (info != null && info.isConnected()) {
				type = info.getType();
			}
		} catch (Exception e) {
			// e.g. missing ACCESS_NETWORK_STATE permission
			LogMgr.warn(TAG, e);
		}
		if (type != sConnectivityType) {
			LogMgr.info(TAG, String.format("Connectivity changed to %s", getText(type)));
		}
		sConnectivityType = type;
	}

	private static synchronized void registerAtRuntime(Context context) {
		if (sRuntimeReceiver != null || context == null) {
			return;
		}
		try {
			Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
			ConnectionChangeReceiver receiver = new ConnectionChangeReceiver();
			IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				app.registerReceiver(receiver, filter);
			}
			sRuntimeReceiver = receiver;
		} catch (Exception e) {
			LogMgr.warn(TAG, e);
		}
	}

	public static int getConnectivityType() {
		return sConnectivityType;
	}

	public static String getConnectivityTypeText() {
		return getText(sConnectivityType);
	}

	@SuppressWarnings("deprecation")
	private static String getText(int type) {
		switch (type) {
		case TYPE_NONE:
			return TEXT_NONE;
		case ConnectivityManager.TYPE_WIFI:
		case ConnectivityManager.TYPE_WIMAX:
			return TEXT_WIFI;
		case ConnectivityManager.TYPE_MOBILE:
		case ConnectivityManager.TYPE_MOBILE_DUN:
		case ConnectivityManager.TYPE_MOBILE_HIPRI:
		case ConnectivityManager.TYPE_MOBILE_MMS:
		case ConnectivityManager.TYPE_MOBILE_SUPL:
			return TEXT_CELLULAR;
		case ConnectivityManager.TYPE_ETHERNET:
			return TEXT_ETHERNET;
		default:
			return TEXT_OTHER;
		}
	}
}
