/*
 * Resolves template parameters into strings. Each public static handler takes the text of one
 * tag's parameter, such as MyKey in [[var:MyKey]], and looks up a value from one of these sources:
 * the dictionary manager, a data source's current query results, stored favorites, push JSON,
 * device and system state, or optional plugin classes reached by reflection. Most one-argument
 * overloads forward to a two-argument form with a null second argument, and several handlers never
 * read that argument. sys builds a shared synchronized map of device facts on its first call, and
 * initAndroidAdID may add to that map later from a background thread. dsv and esEmbDSToVar chain
 * handlers, and dsv re-enters Template.expand.
 */
package com.elrevio.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.AppViewControllerActivityLandscape;
import com.elrevio.datasource.DataObject;
import com.elrevio.datasource.DataSource;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.datasource.local.LocalDataObject;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.EsInAppBillingMgr;
import com.elrevio.managers.KeyValueChangeMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.ObbMgr;
import com.elrevio.models.other.App;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.models.other.Favorite;
import com.elrevio.models.other.scripts.ESPrivateData;
import com.elrevio.other.c2dm.PushNotificationManager;
import com.elrevio.thirdparty.urbanairship.UrbanAirshipWrapper;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Template expansion happens here.
 */
@SuppressWarnings("unused")
public final class TemplateExpander {
	/**
	 * Log tag for most log calls here; some calls pass their own literal tag instead.
	 */
	private static final String CLASS_TAG = TemplateExpander.class.getSimpleName();
	/**
	 * The device, version and landscape names are keys in SYS_HASH and are looked up by sys; PORT
	 * is the text sys returns for portrait orientation.
	 */
	public static final String
		DEVICE_BUILD = "deviceName",
		VERSION_CODE = "manifestVersionCode",
		DEVICE_BRAND = "deviceBrand",
		DEVICE_MAN = "deviceManufacturer",
		DEVICE_PRODUCT = "deviceProduct",
		PORT = "portrait",
		P_UD = "portraitUpsideDown",
		L_L = "landscapeLeft",
		L_R = "landscapeRight",
		DEVICE_LANDSCAPE_WIDTH = "deviceLandscapeWidth",
		DEVICE_LANDSCAPE_HEIGHT = "deviceLandscapeHeight";

	/**
	 * Stays null until the first sys call builds it. After that it is a synchronized map, because
	 * both initAndroidAdID's worker thread and sys's landscape branch write to it after creation.
	 */
	private static Map<String, String> SYS_HASH;
	/**
	 * Stays null until the background lookup in initAndroidAdID succeeds. sys copies it into
	 * SYS_HASH only if it is already set when the map is built.
	 */
	private static String androidAdID = null;

	/**
	 * Runs the lookup on a new thread because AdvertisingIdClient.getAdvertisingIdInfo blocks and
	 * may not be called on the main thread.
	 */
	public static void initAndroidAdID() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Any failure, including Play services being absent, is logged at info level
					// and leaves androidAdID null.
					androidAdID = AdvertisingIdClient.getAdvertisingIdInfo(AppResource.getInstance()).getId();
					// If sys has already built the map, the ID must be inserted here, since the
					// map is never rebuilt. Otherwise sys picks up androidAdID when it first
					// builds the map.
					if (TemplateExpander.SYS_HASH != null) {
						TemplateExpander.SYS_HASH.put("androidAdID", androidAdID);
					}
				}catch (Exception e){
					LogMgr.info(TemplateExpander.class.getSimpleName(), "Couldn't find Android Ad ID.");
				}
			}
		}).start();
	}

	/*** STATIC HANDLERS ***/
	public static String dict(String param) {
		// A missing or empty dictionary value comes back as "" and the key is logged at info
		// level.
		return dict(param, null);
	}

	public static String dict(String param, String defaultVal) {
		//fetch the dictionary value for a key
		return blankIfNull(DictMgr.getInstance().getDictValueForKey(param), param);
	}

	/**
	 * Template 'purchase' conventions follow this format:		[/<sku>/<verb>]
	 *
	 * @param param templated string to process
	 * @return parsed string result
	 */
	public static String purchase(final String param){
		//we should get "/#/xyz" where '#' is the integer SKU
		final String
			INVALID_STRING_RESULT = "INVALID_INPUT_STRING";

		// Stays the result unless a known verb replaces it, so every failure path returns the same
		// marker string.
		String cur_result = INVALID_STRING_RESULT;
		if(param == null){
			return INVALID_STRING_RESULT;
		}
		// The leading slash yields an empty first token: "/12/owned" splits into "", "12" and
		// "owned". split drops trailing empty tokens, so "/12/" gives only two tokens and is
		// rejected.
		String[] tokens = param.split("/");
		// Exactly three tokens are required. Both "12/owned" (two tokens) and "/12/owned/x" (four
		// tokens) fail here.
		if(3 != tokens.length){
			LogMgr.error("TemplateExpander.purchase(...)", String.format("Expression error: there weren't 2 tokens: [%s], expected /<integer>/<verb>", param));
			return INVALID_STRING_RESULT;
		}
		Integer iProductSku = 0;
		try{
			// Any text that Integer.valueOf rejects, such as "/abc/owned", returns the marker
			// instead of throwing.
			iProductSku = Integer.valueOf(tokens[1]);
		}catch(Exception e){
			LogMgr.error("TemplateExpander.purchase(...)", String.format("Expression error: exception converting SKU into an integer: [%s], expected /<integer>/<verb>", param));
			return INVALID_STRING_RESULT;
		}
		String sExpressionVerb = tokens[2];
		// Verbs are matched case-insensitively. "owned" reports ownership of the SKU as "true" or
		// "false".
		if(sExpressionVerb.equalsIgnoreCase("owned")){
			final boolean isOwned = EsInAppBillingMgr.instance().isOwned(iProductSku);
			cur_result = (true == isOwned) ? "true" : "false";
		}else if(sExpressionVerb.equalsIgnoreCase("consume")){
			LogMgr.info("TRACE: consume called.", "Passing request to EsInAppBillingMgr");
			// The result only says that the consume request was passed to the billing manager. It
			// does not report whether the request succeeded.
			EsInAppBillingMgr.instance().consume(iProductSku);
			cur_result = "CONSUME_REQUESTED";
		}else{
			// Any other verb, for example "/12/buy", is logged and returns the marker.
			LogMgr.error("TemplateExpander.purchase(...)", String.format("Expression error: unexpected verb [%s], expected /<integer>/<verb> (for now, 'owned' is the only supported verb)", param));
			return INVALID_STRING_RESULT;
		}
		return cur_result;
	}

	public static String dsvar(String param) {
		return dsvar(param, null);
	}

	/** Expects "dataSourcePath,prefix[,suffix]" and returns the dictionary value for prefix + ds value + suffix. **/
	public static String esEmbDSToVar(String param) {
		return esEmbDSToVar(param, null);
	}

	/**
	 * param must hold at least one comma, because parts[1] is read without a length check. For
	 * "/db/t/color,swatch_,_name", the current row's color "red" gives the key "swatch_red_name",
	 * and var looks that key up. A fourth or later part is ignored. The data source path itself
	 * cannot contain a comma.
	 */
	public static String esEmbDSToVar(String param, String defaultVal) {
		String []		parts = param.split(",");

		// If ds finds nothing, dsValue is "", so the key becomes just prefix plus suffix.
		String		dsValue =  ds(parts[0]);
		String		DSToVar =  parts[1] + dsValue;

		if (parts.length >= 3)
			DSToVar = DSToVar + parts[2];

		return var(DSToVar);
	}


	/**
	 * Reads a state variable of the current query results, named by the path's column, rather than
	 * a row value. The result is "" when there is no query manager, no results, or the column is
	 * empty.
	 */
	public static String dsvar(String param, String defaultVal) {
		DataSourcePath path = new DataSourcePath(param);
		QueryMgr q = AppResource.getQueryMgrWithDataSourcePath(path);

		String result = "";
		QueryResults queryResults = q == null ? null : q.getCurrentQueryResults();

		if (queryResults != null) {
			String varName = path.getColumn();
			if (varName.length() > 0)
				result = queryResults.getStateVariable(varName);
		}
		return result;
	}

	public static String isPukFave(String param) {
		return isPukFave(param, null);
	}

	/**
	 * Answers "true" only if the favorites store contains this puk. The puk is the path's column
	 * when that is given; otherwise it is the current row's value under the query manager's puk
	 * key. Any missing manager, results, row or puk gives "false".
	 */
	public static String isPukFave(String param, String defaultVal) {
		DataSourcePath path = new DataSourcePath(param);
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(path);
		QueryResults queryResults = null;

		if (queryMgr != null) {
			queryResults = queryMgr.getCurrentQueryResults();
		}
		if (queryResults != null) {
			String puk = path.getColumn();
			if (TextUtils.isEmpty(puk)) {
				DataObject curRow = queryResults.getCurrentRow();
				if (curRow != null) {
					puk = curRow.getObjectForKey(queryMgr.getPuk());
				}
			}

			if (!TextUtils.isEmpty(puk)) {
				Favorite fave = new Favorite(path, puk, null);
				// Checks the "puk" column of the "favorites" table, instead of matching the whole
				// favorite by example as isFave does.
				boolean isFavorite = fave.doesContain("favorites", "puk", puk);
				return isFavorite ? "true" : "false";
			}
		}
		return "false";
	}


	public static String isFave(String param) {
		return isFave(param, null);
	}

	/**
	 * Unlike isPukFave, this requires a current row even when the column supplies the puk. It then
	 * matches a Favorite built from the path and puk by example, and returns "true" when at least
	 * one stored favorite matches.
	 */
	public static String isFave(String param, String defaultVal) {
		DataSourcePath path = new DataSourcePath(param);
		QueryMgr qm = AppResource.getQueryMgrWithDataSourcePath(path);
		QueryResults queryResults = null;

		if (qm != null) {
			queryResults = qm.getCurrentQueryResults();
		}
		if (queryResults != null) {
			DataObject curRow = queryResults.getCurrentRow();
			// With no current row, the answer is "false" even if the path names a puk explicitly.
			if (curRow == null) {
				return "false";
			}

			String puk = path.getColumn();
			if (TextUtils.isEmpty(puk)) {
				// This is the same row as curRow, and the check above has already ensured it is
				// non-null. The puk it yields may still be null if the row lacks the puk key; the
				// Favorite is built anyway.
				DataObject d = queryResults.getCurrentRow();
				puk = d.getObjectForKey(qm.getPuk());
			}

			Favorite fave = new Favorite( path, puk, null );
			List<LocalDataObject> results = fave.queryByExample();
			if(results != null && results.size() > 0){
				return "true";
			} else {
				return "false";
			}
		}
		return "false";
	}

	public static String var(String param) {
		return var(param, null);
	}
	/** [[var:MyKey]] **/
	public static String var(String param, String defaultVal) {
		//fetch the dictionary value for a key
		return blankIfNull(DictMgr.getInstance().getDictValueForKey(param), param);
	}

	/**
	 * Same lookup as var, but through removeDictValueForKey. An empty result is blanked and logged
	 * in the same way.
	 */
	public static String dictRemove(String param) {
		return dictRemove(param, null);
	}
	public static String dictRemove(String param, String defaultVal) {
		//fetch the dictionary value for a key and remove key
		return blankIfNull(DictMgr.getInstance().removeDictValueForKey(param), param);
	}

	/** Builds a [[ds:...]] template whose database name is looked up in the dictionary. **/
	public static String dsvToDsString(String param) {
		return dsvToDsString(param, null);
	}
	/**
	 * Only the database part is looked up in the dictionary; the table and column are copied as
	 * given. If the database part is dbKey and the dictionary maps dbKey to main, then with table
	 * tbl and column col the result is [[ds:/main/tbl/col]].
	 */
	public static String dsvToDsString(String param, String defaultVal) {
		DataSourcePath dataSourcePath = new DataSourcePath(param);
		String result = "";
		// With no dictionary entry this is null, and String.format writes the text "null" into the
		// template.
		String database = DictMgr.getInstance().getDictValueForKey(dataSourcePath.getDatabase());
		// The first null part decides the form. A column is emitted only when a table is present
		// too.
		if (dataSourcePath.getTable() == null)      result = String.format("[[ds:/%s]]",		 		database);
		else if (dataSourcePath.getColumn() == null)result = String.format("[[ds:/%s/%s]]",		 	database, dataSourcePath.getTable());
		else                                        result = String.format("[[ds:/%s/%s/%s]]",	 	database, dataSourcePath.getTable(), dataSourcePath.getColumn());
		return result;
	}

	public static String dsv(String param) {
		return dsv(param, null);
	}
	public static String dsv(String param, String defaultVal) {
		// The database name is resolved through the dictionary first. The built ds template is
		// then expanded in full, so the data lookup runs through Template.expand and not through
		// ds directly.
		String dsvToDsExpanded = dsvToDsString(param);
		return Template.expand(dsvToDsExpanded);
	}


	public static String ds(String param) {
		return ds(param, null);
	}
	public static String ds(String param, String defaultVal) {
		// defaultVal, when given, is the index of the row to read instead of the current row
		String result = null;
		DataSourcePath path = new DataSourcePath(param);
		QueryMgr q = AppResource.getQueryMgrWithDataSourcePath(path);
		if (q != null) {
			QueryResults queryResults = q.getCurrentQueryResults();
			if (queryResults != null) {
				DataObject currentRow = null;

				// The requested row is used only when its index is below the row count; otherwise
				// the current row is read. With 3 rows, "2" reads row 2 and "3" falls back to the
				// current row. A non-numeric defaultVal throws NumberFormatException.
				if ((defaultVal != null) && (queryResults.getCount() > Integer.parseInt(defaultVal)))
					currentRow = queryResults.getRowAtIndex(Integer.parseInt(defaultVal));
				else
					currentRow = queryResults.getCurrentRow();

				if (currentRow != null) {
					// _count and _index are pseudo columns. _count returns the row count, and
					// _index returns the 1-based cursor position, so cursor 0 gives "1".
					if(path.getColumn().equals("_count")){
						result = Integer.toString(queryResults.getCount());
					} else if (path.getColumn().equals("_index")) {
						// No rows reports "0", not a 1-based position.
						if (queryResults.getCount() == 0) {
							result = "0";
						} else {
							int index = queryResults.getCursorIndex() + 1;
							result = Integer.toString(index);
						}
					} else {
						// An empty row value falls back to the data source's extra field for the
						// same path.
						result = currentRow.getObjectForKey(path.getColumn());

						if(TextUtils.isEmpty(result)){
							DataSource ds = AppResource.getDataSourceWithDataSourcePath(path);
							result = ds.getValueForExtraField(path);
						}
					}
				} else if(path.getColumn().equals("_count")){
					result = "0";
				}
			} else if(path.getColumn().equals("_count")){
				result = "0";
			}
		}
		// A null or empty result becomes "" and the full param is logged.
		return blankIfNull(result, param);
	}

	public static String nds(String param) {
		return nds(param, null);
	}
	public static String nds(String param, String defaultVal) {
		// Behaves as ds with no row index; the second argument is dropped.
		return ds(param);
	}

	public static String fave(String param) {
		return fave(param, null);
	}
	public static String fave(String param, String defaultVal) {
		String result = null;
		DataSourcePath path = new DataSourcePath(param);
		// Column _count, in any letter case, selects counting mode. The text from the first
		// "_count" onward is cut off, so "/db/tbl/_count" counts the favorites stored for
		// "/db/tbl/".
		if(path.getColumn().equalsIgnoreCase("_count")){
			path = new DataSourcePath(param.substring(0, param.indexOf("_count")));
			Favorite fave = new Favorite(path, null, null);
			result = Integer.toString(fave.getCount());
			return blankIfNull(result, param);
		}
		// Otherwise the column is read from the current favorite for the path's dictionary of
		// data. When there is no current favorite, the result is "".
		Favorite fave = Favorite.getCurrentFavoriteForDataSourcePath(path);
		if (fave != null) {
			result = fave.getDataObjectDict().get(path.getColumn());
		}
		return blankIfNull(result, param);
	}


	/**
	 * autoprop and autoProp are aliases for prop.
	 *
	 * see prop { ... } for further details/specs
	 */
	public static String autoprop(String textData){
		return prop(textData);
	}
	public static String autoprop(String textData, String defaultValue){
		return prop(textData, defaultValue);
	}
	public static String autoProp(String textData){
		return prop(textData);
	}
	public static String autoProp(String textData, String defaultValue){
		return prop(textData, defaultValue);
	}

	/**
	 * prop is a wrapper for several different types of properties.
	 * 		FORMAT:		scope/propertyName[/attribute]
	 *
	 * @param preUnparsedTemplate not parsed at all but containing a template
	 * @return parsed template
	 */
	public static String prop(String preUnparsedTemplate) {
		return prop(preUnparsedTemplate, null);
	}
	/**
	 * prop is a wrapper for several different types of properties...
	 * @param preUnparsedTemplate not parsed at all but containing a template
	 * @param defaultVal unused
	 * @return parsed template
	 */
	public static String prop(String preUnparsedTemplate, String defaultVal) {
		// A null input becomes "", which splits to a single piece and is rejected.
		// "app/audioCurrentTime" gives scope app and property audioCurrentTime, and an optional
		// third piece becomes the formatter.
		String[]	pieces = Util.blankIfNull(preUnparsedTemplate).split("/");
		if(pieces.length < 2) {
			LogMgr.error(CLASS_TAG, "Improper Usage of property expander, Expected usage: '[[prop:scope/propertyName:formatter]]'");
			return "";
		}
		String scope = pieces[0];
		String propertyName = pieces[1];
		String formatter = null;
		String result = "";
		if(pieces.length > 2){
			formatter = pieces[2];
		}

		if (scope.equalsIgnoreCase("app")) {			// "app"
			// The whole template text is the key, and its value is treated as seconds. The value
			// is read for every app property, even those that ignore it.
			int time = KeyValueChangeMgr.getKeyValue(preUnparsedTemplate);
			int minutes = time / 60;
			int sec = time % 60;
			if (propertyName.equalsIgnoreCase("audioCurrentTime") || propertyName.equalsIgnoreCase("audioDuration")) {
				// Minutes are not wrapped at 60, so 125 seconds gives "2:05" and 3725 seconds
				// gives "62:05".
				result = String.format("%d:%02d", minutes, sec);
			} else if (propertyName.equalsIgnoreCase("videoCurrentTime") || propertyName.equalsIgnoreCase("videoDuration")) {
				// Hours are split out here, so 3725 seconds gives 1 hour, 62 % 60 = 2 minutes and
				// 5 seconds, formatted as "1:02:05".
				int hours = time / 3600;
				minutes = minutes % 60;
				result = String.format("%d:%02d:%02d", hours, minutes, sec);
			} else if (propertyName.equalsIgnoreCase("audio")) {
				// Returns the stored string unchanged. Only playbackDuration and playbackPosition
				// turn an empty value into "0". Other app property names leave result as "".
				result = KeyValueChangeMgr.getKeyValueString(preUnparsedTemplate);
				if(TextUtils.isEmpty(result)){
					if(preUnparsedTemplate.equalsIgnoreCase("app/audio/playbackDuration") || preUnparsedTemplate.equalsIgnoreCase("app/audio/playbackPosition")){
						result = "0";
					}
				}
			}
		}else if (scope.equalsIgnoreCase("gigya")){         // "gigya"
			result = getGigyaProp(propertyName, formatter);
		}else if (scope.equalsIgnoreCase("location")){      // location/closestBeacon/sourceProperty
			if (propertyName.equalsIgnoreCase("closestBeacon")) {
				result = beacon(formatter);
			}
		}else{
			// An unknown scope is logged and returns "".
			LogMgr.error(CLASS_TAG, String.format("Unknown scope, %s, for property expander", scope));
		}
		return result;
	}

	/**
	 * Calls a static getProp(String, String) through reflection, which is why invoke receives a
	 * null target. Any failure, such as the class being absent, is logged as a warning and returns
	 * "".
	 */
	private static String getGigyaProp(String propertyName, String formatter) {
		String ret = "";	// Field of interest
		try {
			Class<?> klass = Class.forName("com.elrevio.managers.GigyaMgr");
			Method getPropMethod =  klass.getDeclaredMethod ( "getProp", new Class[] {String.class, String.class});
			if (getPropMethod != null){
				ret = (String) getPropMethod.invoke(null, new Object[] {propertyName, formatter});
			}
		} catch (Exception e){
			LogMgr.warn(CLASS_TAG, "Attempted to expand gigya prop but gigya is not present. Please check your app's configuration.");
		}
		return Util.blankIfNull(ret);
	}

	public static String beacon(String propertyName) {
		// beacon and awiloc differ in one way: beacon blanks a failed lookup silently, while
		// awiloc warns first.
		return Util.blankIfNull(getPropReflectively("com.elrevio.thirdparty.radiusnetwork.BeaconManager", "getBeaconPropValue", propertyName));
	}
	public static String awiloc(String propertyName){
		String ret = getPropReflectively("com.es.plugins.awiloc.AwilocManager", "getPropValue", propertyName);
		// null comes back only when reflection failed. A plugin that returns null yields ""
		// without a warning, because getPropReflectively converts it.
		if(ret == null){
			LogMgr.warn(CLASS_TAG, "Attempt to expand template for awiloc:" + propertyName + "when plugin not present.");
			ret="";
		}
		return ret;
	}

	/**
	 * Invokes an instance method of the given class by reflection.
	 *
	 * @param arg single String argument, or null to call a method without arguments
	 * @return Will return null if exception occurs - usually from failure to find the class. Will not warn with this exception.
	 */
	private static String getPropReflectively(String className, String methodName, String arg){
		// A null arg selects a method with no parameters, so the sys twitter and linkedin calls
		// use that form. A non-null arg selects the overload taking one String.
		String result = "";
		try{
			Class<?> clazz = Class.forName(className);
			Method method = null;

			if (arg != null) {
				method = clazz.getDeclaredMethod(methodName, new Class[] { String.class});
			} else {
				method = clazz.getDeclaredMethod(methodName);
			}
			if (method != null) {
				String r;
				if (arg != null) {
					// Each call creates a fresh instance through the no-argument constructor, so
					// the target class must have an accessible one. No instance is kept between
					// calls.
					r = (String) method.invoke(clazz.newInstance(), new Object[] {arg});
				} else {
					r = (String) method.invoke(clazz.newInstance());
				}
				if (r != null) {
					result = String.valueOf(r);
				}
			}
		}catch(Exception ex){
			// Any exception yields null, logged only at verbose level. This includes a missing
			// class or method, a failed construction, or an exception thrown inside the invoked
			// method. Callers use null to tell a failed lookup from an empty value.
			LogMgr.verbose(CLASS_TAG, "Attempt to expand template for " + className + " when class/plugin/module not present.");
			return null;
		}
		return Util.blankIfNull(result);
	}

	public static String push(String pushKey){
		String result = "";
		// The segments feed only the JSON path branch below. pushKey must be non-null, because
		// split runs before the empty check.
		String[] key = pushKey.split("/");

		if (TextUtils.isEmpty(pushKey)) {
			return result;
		}

		if(pushKey.equalsIgnoreCase("deviceToken")){
			// The device token is returned only for the ELREVIO push type; any other push type
			// gives "".
			if(AppResource.getInstance().getApp().getPushType() == App.PUSH_TYPE.ELREVIO){
				result = PushNotificationManager.getC2DMRegistrationId(AppResource.getInstance());
			}
		}else if(pushKey.equalsIgnoreCase("uaChannelid")){
			result = UrbanAirshipWrapper.getInstance().getChannelId();
		}else if(pushKey.equalsIgnoreCase("payload")){
			result = DictMgr.getInstance().getDictValueForKey("_pushNotificationJson");
		}else if(pushKey.equals("isSubscribed")){
			result = Boolean.toString(PushNotificationManager.isSubscribedToPush());
		}else {
			//  Otherwise the key is a path into the push JSON, one segment per nesting level
			String json = DictMgr.getInstance().getDictValueForKey("_pushNotificationJson");
			if (!TextUtils.isEmpty(json)) {
				try {
					JSONObject obj = new JSONObject(json);
					// Each segment descends one level. getString returns a nested object as its
					// JSON text, which the loop parses again. For "aps/alert/body" with
					// {"aps":{"alert":{"body":"Hi"}}}, the result is "Hi".
					result = obj.getString(key[0]);
					if ( key.length > 1) {
						// There is more than one nested key- for loop to retrieve correct value
						for (int i = 1; i < key.length; i++) {
							try {
								JSONObject tempObj = new JSONObject(result);
								result = tempObj.getString(key[i]);
							} catch (JSONException e) {
								LogMgr.info(CLASS_TAG, String.format("Retrieving key failed: [Key: %s] [JSON: %s]", json, pushKey));
								result = "";
							}
						}
					}
				} catch (JSONException e) {
					// A missing top-level key or malformed JSON leaves result at its initial "".
					LogMgr.warn(CLASS_TAG, String.format("Retrieving push json error: [JSON: %s] [Key: %s]", json, pushKey));
				}
			}
		}

		if(result == null) {
			// expanders are not expected to return null, so return empty string instead
			result = "";
		}
		return result;
	}


	public static String sys(String param) {
		return sys(param, null);
	}

	public static String sys(String param, String defaultResult) {
		String result = "";

		// Values are captured once, on the first call. Later changes to things such as the locale
		// are not reflected for keys already stored in the map.
		if (SYS_HASH == null) {
			SYS_HASH = Collections.synchronizedMap(new HashMap<String, String>());
			// With app version 3.1, build 42 and an ad hoc build, this gives "3.1.42_adhoc", and
			// versionClean gives "3.1.42".
			SYS_HASH.put("version", String.format("%s.%s%s", AppResource.getInstance().getAppVersion(), AppResource.getInstance().getAppBuild(), AppResource.getInstance().isAdHocBuild() ? "_adhoc" : ""));
			SYS_HASH.put("versionClean", String.format("%s.%s", AppResource.getInstance().getAppVersion(), AppResource.getInstance().getAppBuild()));
			SYS_HASH.put("osVersion", Build.VERSION.RELEASE);
			SYS_HASH.put("osVersionInt", "" + Build.VERSION.SDK_INT);
			SYS_HASH.put("country", Locale.getDefault().getCountry());
			SYS_HASH.put("deviceLanguage", Locale.getDefault().getLanguage());
			SYS_HASH.put("appID", AppResource.getInstance().getAppID());
			SYS_HASH.put("bundleIdentifier", AppResource.getInstance().getPackageName());
			SYS_HASH.put("os", "android");
			SYS_HASH.put(TemplateExpander.DEVICE_BUILD, Build.DEVICE);
			SYS_HASH.put(TemplateExpander.DEVICE_BRAND, Build.BRAND);
			SYS_HASH.put(TemplateExpander.DEVICE_MAN, Build.MANUFACTURER);
			SYS_HASH.put(TemplateExpander.DEVICE_PRODUCT, Build.PRODUCT);

			DictMgr dm = DictMgr.getInstance();
			// The portrait values are read here and then removed below, so devicePortraitWidth and
			// portraitWidth hold the same value.
			SYS_HASH.put("devicePortraitWidth", dm.getDictValueForKey("_devicePortraitWidth"));
			SYS_HASH.put("devicePortraitHeight", dm.getDictValueForKey("_devicePortraitHeight"));
			String dimensions = dm.getDictValueForKey("_deviceLandscapeWidth");
			// Landscape keys are stored only if the dictionary already has them. When absent, a
			// lookup falls through to the landscape branch below, which measures the display.
			if (dimensions != null) {
				SYS_HASH.put(TemplateExpander.DEVICE_LANDSCAPE_WIDTH, dimensions);
				SYS_HASH.put(TemplateExpander.DEVICE_LANDSCAPE_HEIGHT, dm.getDictValueForKey("_deviceLandscapeHeight"));
			}

			// These calls remove the dictionary entries as they copy them, so the dimensions then
			// live only in SYS_HASH.
			SYS_HASH.put("portraitWidth", dm.removeDictValueForKey("_devicePortraitWidth"));
			SYS_HASH.put("portraitHeight", dm.removeDictValueForKey("_devicePortraitHeight"));

			SYS_HASH.put("landscapeWidth", dm.removeDictValueForKey("_deviceLandscapeWidth"));
			SYS_HASH.put("landscapeHeight", dm.removeDictValueForKey("_deviceLandscapeHeight"));

			// This covers a background lookup that finished before the map existed.
			if(androidAdID != null){
				SYS_HASH.put("androidAdID", androidAdID);
			}

			try {
				TelephonyManager telephonyManager = ((TelephonyManager) AppResource.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
				// Without phone-state permission the SecurityException is swallowed, msisdn stays
				// absent, and lookups of it return "".
				SYS_HASH.put("msisdn", Util.blankIfNull(telephonyManager.getLine1Number()));
			} catch (SecurityException e) {
				//fail gracefully (no line number)
			}

			try {
				// If the package is not found, manifestVersionCode and versionOriginal stay
				// absent.
				PackageInfo pInfo = AppResource.getInstance().getPackageManager().getPackageInfo(AppResource.getInstance().getPackageName(), 0);
				SYS_HASH.put(VERSION_CODE, String.valueOf(pInfo.versionCode));
				SYS_HASH.put("versionOriginal", pInfo.versionName);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}

			SYS_HASH.put("devicePixelDensity", getPixelDensity());
			// The TV check runs before the tablet check, so a TV is never reported as a tablet.
			String deviceClass = "handheld";
			if (Util.isGoogleTV()) {
				deviceClass = "tv";
			} else if (Util.isTablet()) {
				deviceClass = "tablet";
			}
			SYS_HASH.put("deviceClass", deviceClass);

			boolean flashPluginInstalled = false;
			try {
				PackageManager pm = AppResource.getInstance().getPackageManager();
				// Only the presence of this package is checked. If it is not installed, a
				// NameNotFoundException is thrown and flashPluginInstalled stays false.
				ApplicationInfo ai = pm.getApplicationInfo("com.adobe.flashplayer", 0);
				if (ai != null) {
					flashPluginInstalled = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				// Flash not available...
			}

			SYS_HASH.put("supportsFlash", flashPluginInstalled ? "yes" : "no");
		}

		// Cached keys are matched with exact case, while most branches below ignore case.
		if (SYS_HASH.containsKey(param)) {
			result = SYS_HASH.get(param);
		} else if (param.equalsIgnoreCase(TemplateExpander.DEVICE_LANDSCAPE_WIDTH) || param.equalsIgnoreCase(TemplateExpander.DEVICE_LANDSCAPE_HEIGHT)) {
			// Retrieve Landscape Dimensions if an Activity exists
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) AppResource.getInstance().getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			// Pixels are converted to dp with truncation; for example, 1080 px at density 3.0
			// gives 360.
			int width = (int) (metrics.widthPixels / metrics.density);
			int height = (int) (metrics.heightPixels / metrics.density);

			Activity activity = AppResource.getInstance().getCurrentActivity();

			// Only while a landscape activity is showing are the values cached and the
			// DEVICE_DIMENSIONS_SET flag set. After that, lookups hit the map above.
			if (activity != null && activity instanceof AppViewControllerActivityLandscape) {
				LogMgr.debug(CLASS_TAG, "Landscape dimensions retrieved!");
				SYS_HASH.put(TemplateExpander.DEVICE_LANDSCAPE_WIDTH, String.valueOf(width));
				SYS_HASH.put(TemplateExpander.DEVICE_LANDSCAPE_HEIGHT, String.valueOf(height));
				result = SYS_HASH.get(param);
				AppResource.DEVICE_DIMENSIONS_SET = true;
			} else {
				// In portrait, the axes are swapped and nothing is cached. A 360x640 dp portrait
				// display reports landscape width "640" and height "360" on every call.
				LogMgr.debug(CLASS_TAG, "Landscape dimensions not retrieved yet!");
				// Reverse values
				if (param.equalsIgnoreCase(TemplateExpander.DEVICE_LANDSCAPE_WIDTH)) {
					result = String.valueOf(height);
				} else {
					result = String.valueOf(width);
				}
			}
		} else if (param.equalsIgnoreCase("adaScreenReader")) {
			AccessibilityManager accessibilityManager = (AccessibilityManager) AppResource.getInstance().getSystemService(Context.ACCESSIBILITY_SERVICE);
			// Reports whether any accessibility service is enabled.
			result = String.valueOf(accessibilityManager.isEnabled());
		} else if (param.equalsIgnoreCase("pushProtocol")) {
			result = Util.blankIfNull(AppResource.getInstance().getPushProtocol());
		} else if (param.equalsIgnoreCase("deviceWidth") || param.equalsIgnoreCase("deviceAvailableViewWidth")) {
			// Divide by the AppResource getScale() to return Width of View
			result = String.valueOf((int) (AppResource.getWidth() / AppResource.getInstance().getScale()));
		} else if (param.equalsIgnoreCase("deviceHeight") || param.equalsIgnoreCase("deviceAvailableViewHeight")) {
			// Divide by the AppResource getScale() to return the Height of View
			result = String.valueOf((int) (AppResource.getInstance().getHeight() / AppResource.getInstance().getScale()));
		} else if (param.equalsIgnoreCase("localTime")) {
			// local time
			TimeZone tz = TimeZone.getDefault();
			// getTimeInMillis counts from the epoch regardless of time zone, so this and gmtTime
			// yield the same number of seconds.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(tz.getID()));
			result = String.valueOf(cal.getTimeInMillis()/1000);	// seconds since the epoch
		} else if (param.equalsIgnoreCase("gmtTime")) {
			// gmt time
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			result = String.valueOf(cal.getTimeInMillis()/1000);	// seconds since the epoch
		} else if (param.equalsIgnoreCase("viewReportingName")) {
			result = AppResource.getInstance().getCurrentViewReportingName();
		} else if (param.equalsIgnoreCase("layerOrViewReportingName")) {
			result = AppResource.getInstance().getCurrentLayerOrViewReportingName();
		} else if (param.startsWith("facebook")) {
			// Any parameter beginning with "facebook" (case-sensitive) is passed whole to the
			// plugin's getUserInfo.
			result = getFacebookProp(param);
		} else if (param.equalsIgnoreCase("twitterUsername")) {
			result = getPropReflectively("com.elrevio.managers.TwitterMgr2", "getScreenName", null);
		} else if (param.equalsIgnoreCase("twitterPicture")) {
			result = getPropReflectively("com.elrevio.managers.TwitterMgr2", "getPictureUrl", null);
		} else if(param.equals("twitterLoggedIn")) {
			result = getPropReflectively("com.elrevio.managers.TwitterMgr2", "isLoggedIn", null);
		} else if(param.equalsIgnoreCase("networkStatus")){
			result = ConnectionChangeReceiver.getConnectivityTypeText();
		} else if(param.equalsIgnoreCase("pushNotificationDeviceToken") || param.equalsIgnoreCase("_deviceToken")){
			result = push("deviceToken");
		} else if (param.equalsIgnoreCase("pushAlert")) {
			// Reads the "message" key of the stored push JSON through push's path branch.
			result = push("message");
		} else if (param.equals("carrier")) {
			try{
				TelephonyManager manager = (TelephonyManager) AppResource.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
				result = manager.getNetworkOperatorName();
			}catch (SecurityException e) {
				//fail gracefully (no carrier name)
			}
		} else if (param.equals("battery")) {
			// Registering a null receiver returns the sticky battery intent without subscribing to
			// updates.
			Intent batteryIntent = AppResource.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			// The level is scaled to a percentage; level 45 on scale 50 gives "90".
			result = Integer.toString((level * 100) / scale);
		} else if (param.equals("facebookAccessToken")) {
			DictMgr dictMgr = DictMgr.getInstance();
			result = dictMgr.getDictValueForKey( "_facebookAccessToken" );
		} else if (param.equals("linkedinLoggedIn")) {
			result = getPropReflectively("com.elrevio.managers.LinkedInMgr", "isLoggedIn", null);
		}
		 else if (param.equals("orientation")) {
			// Any orientation other than portrait is reported as "landscape".
			if (Util.getOrientation() == Configuration.ORIENTATION_PORTRAIT) {
				result = TemplateExpander.PORT;
			} else {
				// Assume Landscape
				result = "landscape";
			}
		} else if (param.equals("specificOrientation")) {
			result = Util.getSpecificOrientationString();
		}else if(param.equalsIgnoreCase("externalMemoryAvailable")){
			// Bytes are integer-divided into MB, so 1,572,864,000 bytes gives "1500MB".
			result = Long.toString(MemoryStatus.getAvailableExternalMemorySize() / 1024 / 1024) + "MB";
		}else if(param.equalsIgnoreCase("patchLevel")){
			result = ObbMgr.getInstance().getCurrentPatchLevel();
		}else if(param.equalsIgnoreCase("installerPackageName")){
			LogMgr.error("AVCA.PACKAGE_NAME: " + AppViewControllerActivity.PACKAGE_NAME + " installerPackageName resolved to: ", AppResource.getInstance().getPackageManager().getInstallerPackageName(AppViewControllerActivity.PACKAGE_NAME));
			result = AppResource.getInstance().getPackageManager().getInstallerPackageName(AppViewControllerActivity.PACKAGE_NAME);
		}else if(param.equalsIgnoreCase("bluetoothStatus")){
			// This text stays the result only if the adapter calls throw.
			result = "beacon usage error";
			try{
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if ( bluetoothAdapter == null) {
					result = "unavailable";
				}else if (bluetoothAdapter.isEnabled()) {
					result = "enabled";
				}else {
					result = "disabled";
				}
			}catch(Exception ex){

			}
		}else if(param.equalsIgnoreCase("_networkSpeedKbps")){
			result = "Unsupported OS: Only Android LOLLIPOP and above are supported";
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
				try {
					result = "0";
					ConnectivityManager cm =
							(ConnectivityManager) AppResource.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
					// Each network overwrites the result, so the last network's downstream
					// bandwidth wins. With no networks the result is "0", and an exception keeps
					// whatever was last assigned.
					Network[] networks = cm.getAllNetworks();
					for (int i = 0; i < networks.length; i++) {
						NetworkCapabilities caps = cm.getNetworkCapabilities(networks[i]);
						int netSpeed = caps.getLinkDownstreamBandwidthKbps();
						result = "" + netSpeed;
					}
				}catch (Exception e){
					LogMgr.error("Exception thrown resolving network speed.", "Network speed should show as 0");
				}

			}
		}

		// A null or empty result becomes "" and the key is logged. This covers unknown keys and
		// failed reflective lookups.
		return blankIfNull(result, param);
	}

	private static String getFacebookProp(String param) {
		// The whole sys parameter, prefix included, is the argument to getUserInfo.
		String ret = getPropReflectively("com.elrevio.thirdparty.facebook.FacebookMgr", "getUserInfo", param);
		if(ret == null){
			LogMgr.warn(CLASS_TAG, "Attempt to expand template for facebook:" + param + "but failed. Did you configure your credentials in the edit app page?");
			ret="";
		}
		return ret;
	}

	public static String text(String preUnparsedTemplate) {
		return text(preUnparsedTemplate, null);
	}

	public static String text(String paramString, String defaultResult){
		// The parameter is returned unchanged; a null or empty value becomes "" without logging,
		// because param is null.
		return blankIfNull(paramString, null);
	}

	public static String secret(String key){
		return secret(key, null);
	}

	public static String secret(String key, String def){
		// key must be non-null. Surrounding whitespace is trimmed before the lookup.
		String trimmedKey = key.trim();
		char[] obscuredString = ESPrivateData.ESAppSecrets.get(trimmedKey);
		return Util.blankIfNull(Util.getESPString(obscuredString));
	}

	private static String blankIfNull(String strToCheck, String param) {
		// Null and "" are treated alike. Logging happens only when a key is supplied, which lets
		// callers such as text blank values silently.
		if (TextUtils.isEmpty(strToCheck)) {
			strToCheck = "";
			if(param != null){
				LogMgr.info(CLASS_TAG, String.format("Empty: %s", param));
			}
		}
		return strToCheck;
	}

	/**
	 * Returns "+" if the supplied string is a positive value, "-" if it is a negative value, and "0" if it is zero or not a valid numeric string.
	 */
	private static String sign(String value) {
		// For example, "-2.5" gives "-", "0" gives "0", and "abc" gives "0".
		return (Util.zeroDoubleIfNotValid(value) > 0.0) ? "+" : (Util.zeroDoubleIfNotValid(value) < 0.0) ? "-" : "0";
	}

	/**
	 * Only the exact scale factors 0.75, 1.0, 1.5, 2.0 and 3.0 are mapped, each to density × 160
	 * dpi, so 3.0 gives "480". Any other factor, such as 2.625 or 4.0, returns
	 * DENSITY_NOT_AVAILABLE.
	 */
	private static String getPixelDensity() {
		String result = "DENSITY_NOT_AVAILABLE";

		float density = AppResource.getInstance().getResources().getDisplayMetrics().density;
		if(density == 3.0){
			result = "480";
		} else if(density == 2.0){
			result = "320";
		} else if(density == 1.5){
			result = "240";
		} else if(density == 1.0){
			result = "160";
		} else if(density == 0.75){
			result = "120";
		}

		return result;
	}
}
