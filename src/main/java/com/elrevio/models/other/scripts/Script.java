/*
 * Base class and registry for actions built from attribute maps. At app start it records plugin
 * class names to load later and registers each annotated action class under the string its getType
 * returns. getScriptWithDict looks up the map's action value, instantiates that class and hands it
 * the map. execIfEnabled evaluates the condition attributes and, when they pass, dispatches to the
 * Activity or Context form of exec, which subclasses override.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.OnEsAppStart;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.ReflectionUtil;
import com.elrevio.util.Template;
import com.elrevio.util.Util;

import java.util.HashMap;
import java.util.Map;

@OnEsAppStart(priority = 0)
@Deprecated
public class Script {

	public static final String HOOK_PRE = "pre_hook";
	public static final String VIEW_CHANGE = "view_change";
	public static final String POST_SWITCHVIEW = "postSwitchView";
	public static final int EMAIL_REQUEST_CODE = 1234;
	public static final int SEND_SMS_REQUEST_CODE = 1235;
	public static final int SELECT_PHOTO_REQUEST_CODE = 1236;
	public static final int CAPTURE_PICTURE_REQUEST_CODE = 1237;
	public static final int PURCHASE_FLOW_REQUEST_CODE = 1238;

	private static final String SCRIPT_PKG = "com.elrevio.models.other.scripts.%s";
	/**
	 * Action name to class, filled by registerAnnotatedActions and by lazy loads in
	 * getScriptWithDict.
	 */
	private static HashMap<String, Class> scriptClassesByAction = new HashMap<String, Class>();
	private static final String CLASS_TAG = Script.class.getSimpleName();
	/**
	 * getScriptWithDict replaces this with the caller's own map, so later putAttribute calls
	 * change that map too.
	 */
	protected Map<String,String> attributesMap = new HashMap<String, String>();
	/**
	 * Action name to class name, loaded with Class.forName only on first lookup.
	 */
	private static HashMap<String, String> scriptsPkgByAction = new HashMap<String, String>();

	public static void onAppStart() {
		scriptsPkgByAction.put("awiloc_start", "com.es.plugins.awiloc.StartAwilocScript");
		scriptsPkgByAction.put("awiloc_stop", "com.es.plugins.awiloc.StopAwilocScript");
		scriptsPkgByAction.put("pressplus_logout","com.thirdparty.pressplus.plugin.scripts.LogOutPressPlusScript");
		registerAnnotatedActions();
	}

	private static void registerAnnotatedActions() {
		Iterable<Class<?>> actionsClasses = ReflectionUtil.getESModuleComponentOfElementType(ESModuleElementType.ACTION);

		for (Class<?> actionClass : actionsClasses) {
			try {
				// Each annotated class is instantiated once just to read its type, so it needs an
				// accessible no-argument constructor; a failure is logged and that class skipped.
				Script action = (Script) actionClass.newInstance();
				scriptClassesByAction.put(action.getType(), actionClass);
				LogMgr.verbose(CLASS_TAG, "Registering action type: "+action.getType()+" with controller: "+actionClass.getSimpleName());
			} catch (Exception e) {
				LogMgr.error(CLASS_TAG, "Failed when loading action", e); 
			}
		}
		LogMgr.verbose(CLASS_TAG, "Loaded all actions");
	}

	public static Script getScriptWithDict(Map<String, String> attributesMap) throws InstantiationException, IllegalAccessException {

		Script script = null;

		String action = attributesMap.get("action");

		Class scriptClass = null;

		// An action in neither map yields null. A plugin action such as awiloc_start is loaded and
		// cached on its first call; later calls take the cached branch.
		if (scriptsPkgByAction.containsKey(action) || scriptClassesByAction.containsKey(action)) {

			if (scriptClassesByAction.containsKey(action) == false) {

				try {
					if (scriptsPkgByAction.containsKey(action)) {
						scriptClass = Class.forName(scriptsPkgByAction.get(action));					
					}
					scriptClassesByAction.put(action, scriptClass);

				} catch (Exception e) {
					String msg = "Class does not exist for action: ";
					String className = String.format(SCRIPT_PKG, action);
					msg = String.format(msg + "%s", className);
					LogMgr.info(CLASS_TAG, msg);
				}

			} else {
				scriptClass = scriptClassesByAction.get(action);
			}

			if (scriptClass != null) {

				try {
					script = (Script) scriptClass.newInstance();
				} catch (InstantiationException e) {
					LogMgr.error(CLASS_TAG, e);
					// Instantiation errors are logged and rethrown rather than turned into null.
					throw e;
				} catch (IllegalAccessException e) {
					LogMgr.error(CLASS_TAG, e);
					throw e;
				}
			}

			if (script != null) {
				script.attributesMap = attributesMap;
			}
		}
		else {
			LogMgr.info(CLASS_TAG, String.format("Action does not exist: %s", action));
		}
		return script;
	}

	/**
	 * No condition means enabled. eq and ne compare the values as strings ignoring case; empty and
	 * not empty test only the first value. Other names are numeric with blanks read as 0: gtm with
	 * 5 and a blank second value tests 5 > 0, so it is enabled. An unparsable value or unknown
	 * name gives false.
	 */
	public boolean isEnabled() {
		boolean enabled = true;

		String condition = getAttribute("condition");
		if (!TextUtils.isEmpty(condition)) {
			String left = Util.blankIfNull(expandKey("when_value_1"));
			String right = Util.blankIfNull(expandKey("when_value_2"));

			if (condition.equalsIgnoreCase("eq")) {
				enabled = left.equalsIgnoreCase(right);
			}
			else if (condition.equalsIgnoreCase("ne")) {
				enabled = !left.equalsIgnoreCase(right);
			}
			else if (condition.equalsIgnoreCase("empty")) {
				enabled = (left.length() == 0 ? true : false);
			}
			else if (condition.equalsIgnoreCase("not empty")) {
				enabled = (left.length() != 0 ? true : false);
			}
			else {

				try {

					// test for the numerics							
					left = TextUtils.isEmpty(left) ? "0" : left;
					right = TextUtils.isEmpty(right) ? "0" : right;

					double dLeft = Double.parseDouble(left);
					double dRight = Double.parseDouble(right);

					if (condition.equalsIgnoreCase("gtm")) {
						enabled = dLeft > dRight;
					}
					else if (condition.equalsIgnoreCase("gem")) {
						enabled = dLeft >= dRight;
					}
					else if (condition.equalsIgnoreCase("ltm")) {
						enabled = dLeft < dRight;
					}
					else if (condition.equalsIgnoreCase("lem")) {
						enabled = dLeft <= dRight;
					}
					else if (condition.equalsIgnoreCase("eqm")){
						enabled = dLeft == dRight;
					}
					else if (condition.equalsIgnoreCase("nem")) {							
						enabled = dLeft != dRight;
					}
					else {
						LogMgr.info(CLASS_TAG, String.format("Condition error [Left %s] [Right %s] [Condition %s]", left, right, condition));
						enabled = false;
					}					
				}
				catch (Exception e) {
					enabled = false;
				}			
			}				
		}

		return enabled;
	}

	/**
	 * A disabled script is skipped yet reports true, so only exec itself can report failure.
	 */
	public boolean execIfEnabled(Context context, View view) {

		boolean success = true;
		if (isEnabled()) {
			LogMgr.debug(CLASS_TAG, String.format("Action: %s", getAction()));
			success = context instanceof Activity ? exec((Activity) context, view) : exec(context, view);
		}
		return success;				
	}

	public String getType() {
		return null;
	}

	public boolean exec(Activity context) {
		return exec(context, null);
	}

	/**
	 * The Activity form forwards to the Context form, which succeeds doing nothing; subclasses
	 * override whichever form they need.
	 */
	public boolean exec(Activity context, View view) {
		return exec((Context)context, view);
	}

	public boolean exec(Context context, View view) {
		return true;
	}

	// Queues this script to run after the view switch when the postSwitchView attribute is set
	public boolean handlePostSwitchView(boolean success) {
		if (success && attributesMap.get(POST_SWITCHVIEW) != null) {
			AppResource.getInstance().addPostSwitchViewScript(this);
			return true;
		}
		return false;
	}

	public void putAttribute(String attrName, String attrValue) {
		attributesMap.put(attrName, attrValue);
	}

	public void removeAttribute(String attrName) {
		attributesMap.remove(attrName);
	}

	public String getAttribute(String attrName) {
		return attributesMap.get(attrName);
	}

	public String getAction() {
		return Util.blankIfNull(attributesMap.get("action"));
	}

	/**
	 * Values go through Template.expand; callers wrap the result in Util.blankIfNull when they
	 * need a non-null string.
	 */
	protected String expandKey(String key) {
		String value = attributesMap.get(key);
		return Template.expand(value);
	}

	/**
	 * Gives the class name then each attribute as key="value", e.g. SelectTabAction tab="2", in
	 * the map's iteration order.
	 */
	public String getDescription() {
		String desc = this.getClass().getSimpleName();
		for (String key : attributesMap.keySet()) {
			desc += (" " + key + "=\"" + attributesMap.get(key) + "\"");
		}
		return desc;
	}

	protected void showDialog(Activity context, int id, Dialog dialog) {
		Util.showDialog(context, id, dialog);
	}	

	protected String getReportingValue() {
		return Util.blankIfNull(expandKey("reporting_value"));
	}

}
