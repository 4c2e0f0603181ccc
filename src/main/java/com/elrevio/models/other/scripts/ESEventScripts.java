package com.elrevio.models.other.scripts;

import com.elrevio.managers.LogMgr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The "scripts" section of app.json: script method name to its list of action maps. Events in
 * app.xml name a method, and getEventScript turns that method's maps into Script objects.
 */
public class ESEventScripts {
	private static final String TAG = ESEventScripts.class.getSimpleName();

	private static final HashMap<String, ArrayList<Map<String, String>>> sScripts = new HashMap<String, ArrayList<Map<String, String>>>();

	/**
	 * A repeated name replaces the earlier list.
	 */
	public static synchronized void addEventScript(String name, ArrayList<Map<String, String>> actions) {
		sScripts.put(name, actions);
	}

	/**
	 * Builds a new Script for each action map of the method, in order. An action that has no
	 * registered class is left out. Returns null when the method is unknown.
	 */
	public static synchronized ArrayList<Script> getEventScript(String name) {
		ArrayList<Map<String, String>> actions = sScripts.get(name);
		if (actions == null) {
			LogMgr.debug(TAG, String.format("No script method: %s", name));
			return null;
		}
		ArrayList<Script> scripts = new ArrayList<Script>();
		for (Map<String, String> action : actions) {
			try {
				Script script = Script.getScriptWithDict(action);
				if (script != null) {
					scripts.add(script);
				}
			} catch (Exception e) {
				LogMgr.error(TAG, "Failed to build action of " + name, e);
			}
		}
		return scripts;
	}
}
