package com.elrevio.models.other;

import android.app.Activity;
import android.view.View;

import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.scripts.Script;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Base of everything in app.xml that takes events (the app, blocks, views, settings): each event
 * name maps to the scripts that run, in order, when it is raised.
 */
public class EventHandler {
	private static final String TAG = EventHandler.class.getSimpleName();

	protected HashMap<String, ArrayList<Script>> events = new HashMap<String, ArrayList<Script>>();

	/**
	 * A repeated event name replaces the earlier scripts.
	 */
	public void addEvent(String eventName, ArrayList<Script> scripts) {
		events.put(eventName, scripts);
	}

	public boolean handlesEvent(String eventName) {
		ArrayList<Script> scripts = events.get(eventName);
		return scripts != null && !scripts.isEmpty();
	}

	public HashMap<String, ArrayList<Script>> getEventMap() {
		return events;
	}

	/**
	 * Runs the event's scripts. Returns false when the event is not handled or a script failed.
	 */
	public boolean handleEvent(Activity context, String eventName, View view) {
		ArrayList<Script> scripts = events.get(eventName);
		if (scripts == null || scripts.isEmpty()) {
			return false;
		}
		LogMgr.debug(TAG, String.format("Event: %s on %s", eventName, getClass().getSimpleName()));
		return runScripts(context, scripts, view);
	}

	/**
	 * Runs each script in order and stops at the first one that fails. A script carrying the
	 * postSwitchView attribute is not run here: while the scripts before it succeeded, it is
	 * queued on AppResource to run after the next view switch.
	 */
	public static boolean runScripts(Activity context, List<Script> scripts, View view) {
		boolean success = true;
		for (Script script : scripts) {
			if (script.handlePostSwitchView(success)) {
				continue;
			}
			try {
				success = script.execIfEnabled(context, view);
			} catch (Exception e) {
				LogMgr.error(TAG, "Action failed: " + script.getDescription(), e);
				success = false;
			}
			if (!success) {
				break;
			}
		}
		return success;
	}

	public String getTrackingID() {
		return "";
	}

	public String getTrackingType() {
		return "";
	}

	public String getDescription() {
		String desc = "";
		for (String name : events.keySet()) {
			desc += "\n  event " + name + ":";
			for (Script script : events.get(name)) {
				desc += "\n    " + script.getDescription();
			}
		}
		return desc;
	}
}
