package com.elrevio.other;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.elrevio.AppResource;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.KeyValueChangeMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.EventHandler;
import com.elrevio.models.other.scripts.ESEventScripts;
import com.elrevio.models.other.scripts.Script;
import com.elrevio.util.Template;
import com.elrevio.util.Util;

import org.liquidplayer.webkit.javascriptcore.JSContext;

import java.util.ArrayList;

/**
 * The app as JavaScript sees it: the execute_javascript action binds one of these to the global
 * name "ESLib" before running its code, e.g.
 * <pre>
 * var n = Number(ESLib.getValue("count")) + 1;
 * ESLib.setValue("count", String(n));
 * ESLib.runScript("showCount");
 * </pre>
 * Values cross as strings; a missing value is "".
 */
public class JavaScriptCoreAPI {

	private static final String TAG = JavaScriptCoreAPI.class.getSimpleName();

	private final Context mContext;
	private final View mView;
	private final JSContext mJsContext;

	public JavaScriptCoreAPI(Context context, View view, JSContext jsContext) {
		mContext = context;
		mView = view;
		mJsContext = jsContext;
	}

	/** The dictionary value of key ([[var:key]]), "" when unset. */
	public String getValue(String key) {
		return Util.blankIfNull(DictMgr.getInstance().getDictValueForKey(key));
	}

	/** Sets a dictionary value; null removes it. */
	public void setValue(String key, String value) {
		DictMgr.getInstance().setDictValue(key, value);
	}

	/** Removes a dictionary value and returns what it was ("" when unset). */
	public String removeValue(String key) {
		return Util.blankIfNull(DictMgr.getInstance().removeDictValueForKey(key));
	}

	/** An app property ([[prop:key]]), "" when unset. */
	public String getProperty(String key) {
		return Util.blankIfNull(KeyValueChangeMgr.getKeyValueString(key));
	}

	/** Sets an app property, telling its listeners. */
	public void setProperty(String key, String value) {
		KeyValueChangeMgr.setKeyValue(key, value);
	}

	/** The text with its templates ([[...]]) expanded. */
	public String expand(String template) {
		return Util.blankIfNull(Template.expand(template));
	}

	/**
	 * Runs an app.json method (a named list of actions) on the main thread, for the view the
	 * JavaScript was run for. False when there is no such method or no activity to run it in.
	 */
	public boolean runScript(String methodName) {
		final ArrayList<Script> scripts = ESEventScripts.getEventScript(methodName);
		if (scripts == null) {
			LogMgr.warn(TAG, String.format("No script named [%s]", methodName));
			return false;
		}
		final Activity activity = getActivity();
		if (activity == null) {
			LogMgr.warn(TAG, String.format("No activity to run script [%s] in", methodName));
			return false;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				EventHandler.runScripts(activity, scripts, mView);
			}
		});
		return true;
	}

	/** Fires an app-level event (as the app's own events are fired). */
	public void handleAppEvent(String eventName) {
		AppResource.getInstance().handleAppEventUsingHandler(eventName);
	}

	/** Writes a line to the app log. */
	public void log(String message) {
		LogMgr.info(TAG, Util.blankIfNull(message));
	}

	/** Shows a short message on screen. */
	public void toast(final String message) {
		final Context context = (mContext != null) ? mContext : AppResource.getInstance();
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, Util.blankIfNull(message), Toast.LENGTH_SHORT).show();
			}
		});
	}

	public JSContext getJsContext() {
		return mJsContext;
	}

	private Activity getActivity() {
		if (mContext instanceof Activity) {
			return (Activity) mContext;
		}
		return AppResource.getInstance().getCurrentActivity();
	}

	private static void runOnMainThread(Runnable r) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}
}
