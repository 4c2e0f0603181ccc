package com.elrevio.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.elrevio.AppResource;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.App;
import com.elrevio.models.other.settings.Setting;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Small static helpers shared by the whole runtime: null-safe parsing of attribute values,
 * colours, screen and device facts, keyboard, dialogs and option menus.
 */
public final class Util {

	private static final String TAG = Util.class.getSimpleName();

	/** Preference key of the id this installation sends with update requests. */
	private static final String TRY_OUT_DEVICE_ID_KEY = "tryOutDeviceID";

	/** Item ids of the view's own menus start here (see AppViewWrapper.onOptionsItemSelected). */
	public static final int CUSTOM_MENU_FIRST_ID = 10;

	private Util() {
	}

	// ===============================================================
	// Strings and numbers
	// ===============================================================

	/**
	 * "" for null, the string itself otherwise.
	 */
	public static String blankIfNull(String s) {
		return (s == null) ? "" : s;
	}

	/**
	 * True for "true", "yes", "on" or "1" (any case, surrounding blanks ignored); anything else,
	 * null included, is false.
	 */
	public static boolean getBool(String value) {
		if (value == null) {
			return false;
		}
		String v = value.trim();
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("on")
				|| v.equals("1");
	}

	/**
	 * The value as an int; a decimal is cut to its whole part ("2.5" gives 2). Null, blank or
	 * unparsable values give 0.
	 */
	public static int zeroIfNotValid(String value) {
		if (value == null) {
			return 0;
		}
		String v = value.trim();
		if (v.length() == 0) {
			return 0;
		}
		try {
			return Integer.parseInt(v);
		} catch (NumberFormatException e) {
			try {
				return (int) Double.parseDouble(v);
			} catch (NumberFormatException e2) {
				return 0;
			}
		}
	}

	/**
	 * The value as a long; a decimal is cut to its whole part. Null, blank or unparsable values
	 * give 0.
	 */
	public static long zeroLongIfNotValid(String value) {
		if (value == null) {
			return 0L;
		}
		String v = value.trim();
		if (v.length() == 0) {
			return 0L;
		}
		try {
			return Long.parseLong(v);
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(v);
			} catch (NumberFormatException e2) {
				return 0L;
			}
		}
	}

	/**
	 * The value as a float. Null, blank, unparsable or non-finite values give 0.
	 */
	public static float zeroFloatIfNotValid(String value) {
		if (value == null) {
			return 0f;
		}
		try {
			float f = Float.parseFloat(value.trim());
			return (Float.isNaN(f) || Float.isInfinite(f)) ? 0f : f;
		} catch (NumberFormatException e) {
			return 0f;
		}
	}

	/**
	 * The value as a double. Null, blank, unparsable or non-finite values give 0.
	 */
	public static double zeroDoubleIfNotValid(String value) {
		if (value == null) {
			return 0d;
		}
		try {
			double d = Double.parseDouble(value.trim());
			return (Double.isNaN(d) || Double.isInfinite(d)) ? 0d : d;
		} catch (NumberFormatException e) {
			return 0d;
		}
	}

	/**
	 * The characters of a hidden string as they are; null gives "". Nothing is decoded here.
	 */
	public static String getESPString(char[] chars) {
		if (chars == null) {
			return "";
		}
		return new String(chars);
	}

	/**
	 * Splits "a=1&b=x%20y" into {a=1, b=x y}, in order. A pair without "=" maps to "", and names
	 * and values are URL-decoded. A leading "?" is skipped; null or empty gives an empty map.
	 */
	public static Map<String, String> getMapWithQueryString(String query) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (TextUtils.isEmpty(query)) {
			return map;
		}
		if (query.startsWith("?")) {
			query = query.substring(1);
		}
		for (String pair : query.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String key = (eq >= 0) ? pair.substring(0, eq) : pair;
			String value = (eq >= 0) ? pair.substring(eq + 1) : "";
			key = urlDecode(key);
			if (key.length() > 0) {
				map.put(key, urlDecode(value));
			}
		}
		return map;
	}

	private static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			// a stray '%' is kept as it is
			return s;
		}
	}

	/**
	 * True for a file that ships with the app or lives on the device: a "file://" URL or a plain
	 * name/path without a scheme (e.g. "intro.mp3"). Web and content URLs give false.
	 */
	public static boolean isLocalFileURL(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		String u = url.trim().toLowerCase(Locale.US);
		if (u.startsWith("file://") || u.startsWith("file:/")) {
			return true;
		}
		return !u.contains("://") && !u.startsWith("content:") && !u.startsWith("http:")
				&& !u.startsWith("https:") && !u.startsWith("rtsp:");
	}

	// ===============================================================
	// Colours
	// ===============================================================

	/**
	 * Reads a colour as android.graphics.Color does ("#RRGGBB", "#AARRGGBB" or a colour name); the
	 * "#" may be left out of a hex value. Null, blank or unreadable values give 0 (no colour).
	 */
	public static int parseColor(String colorString) {
		if (colorString == null) {
			return 0;
		}
		String c = colorString.trim();
		if (c.length() == 0) {
			return 0;
		}
		try {
			return Color.parseColor(c);
		} catch (IllegalArgumentException e) {
			// try as bare hex digits
		}
		if (!c.startsWith("#")) {
			if (c.startsWith("0x") || c.startsWith("0X")) {
				c = c.substring(2);
			}
			try {
				return Color.parseColor("#" + c);
			} catch (IllegalArgumentException e) {
				// not a colour
			}
		}
		LogMgr.warn(TAG, String.format("Invalid color: [%s]", colorString));
		return 0;
	}

	/**
	 * The RGB part of a colour as an HTML hex string, e.g. 0xFF2731D1 gives "#2731D1".
	 */
	public static String intToHtmlHex(int color) {
		return String.format("#%06X", (0xFFFFFF & color));
	}

	// ===============================================================
	// Screen and device
	// ===============================================================

	/**
	 * Records the screen size in density-independent units in the dictionary:
	 * _devicePortraitWidth/Height (the shorter side as width) and _deviceLandscapeWidth/Height
	 * (the longer side as width).
	 */
	public static void setScreenDimensionsIntoDictMgr(Display display) {
		if (display == null) {
			return;
		}
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		float density = (metrics.density > 0) ? metrics.density : 1f;
		int w = (int) (metrics.widthPixels / density);
		int h = (int) (metrics.heightPixels / density);
		int shortSide = Math.min(w, h);
		int longSide = Math.max(w, h);

		DictMgr dm = DictMgr.getInstance();
		dm.setDictValue("_devicePortraitWidth", String.valueOf(shortSide));
		dm.setDictValue("_devicePortraitHeight", String.valueOf(longSide));
		dm.setDictValue("_deviceLandscapeWidth", String.valueOf(longSide));
		dm.setDictValue("_deviceLandscapeHeight", String.valueOf(shortSide));
	}

	/**
	 * A horizontal size from an attribute: "50%" is that share of the app width, a number is
	 * scaled like other dimensions. Missing or invalid values give 0.
	 */
	public static int getWidth(String value) {
		return getDimension(value, true);
	}

	/**
	 * A vertical size from an attribute: "50%" is that share of the app height, a number is
	 * scaled like other dimensions. Missing or invalid values give 0.
	 */
	public static int getHeight(String value) {
		return getDimension(value, false);
	}

	private static int getDimension(String value, boolean horizontal) {
		if (value == null) {
			return 0;
		}
		String v = value.trim();
		if (v.length() == 0) {
			return 0;
		}
		if (v.endsWith("%")) {
			float percent = zeroFloatIfNotValid(v.substring(0, v.length() - 1));
			int whole = horizontal ? AppResource.getWidth() : AppResource.getInstance().getHeight();
			return (int) (whole * percent / 100f);
		}
		return AppResource.getInstance().getScaledDimension(zeroIfNotValid(v));
	}

	/**
	 * True on a large or extra-large screen.
	 */
	public static boolean isTablet() {
		Configuration config = AppResource.getInstance().getResources().getConfiguration();
		int size = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * True on a TV (leanback / television feature, or the old Google TV feature).
	 */
	public static boolean isGoogleTV() {
		try {
			PackageManager pm = AppResource.getInstance().getPackageManager();
			return pm.hasSystemFeature("com.google.android.tv")
					|| pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
					|| pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE of the app right now.
	 */
	public static int getOrientation() {
		return AppResource.getInstance().getResources().getConfiguration().orientation;
	}

	/**
	 * "portrait", "portraitUpsideDown", "landscapeLeft" or "landscapeRight" from the display's
	 * rotation, counted from the device's natural orientation.
	 */
	public static String getSpecificOrientationString() {
		int rotation = Surface.ROTATION_0;
		try {
			WindowManager wm = (WindowManager) AppResource.getInstance().getSystemService(Context.WINDOW_SERVICE);
			rotation = wm.getDefaultDisplay().getRotation();
		} catch (Exception e) {
			LogMgr.warn(TAG, e);
		}
		int orientation = getOrientation();
		boolean rotatedQuarter = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270);
		// A device whose natural orientation is landscape shows landscape at 0 and 180.
		boolean naturalLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE) != rotatedQuarter;
		// Quarter turns counted from portrait (0 portrait, 1 landscapeLeft, 2 upside down, 3 landscapeRight)
		int turns = rotation + (naturalLandscape ? 1 : 0);
		switch (turns % 4) {
		case 1:
			return "landscapeLeft";
		case 2:
			return "portraitUpsideDown";
		case 3:
			return "landscapeRight";
		default:
			return "portrait";
		}
	}

	/**
	 * A lasting id of this installation, sent with the app's update requests. Made once and kept
	 * in the app's preferences.
	 */
	public static String getTryOutDeviceID() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppResource.getInstance());
		String id = prefs.getString(TRY_OUT_DEVICE_ID_KEY, null);
		if (TextUtils.isEmpty(id)) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(TRY_OUT_DEVICE_ID_KEY, id).commit();
		}
		return id;
	}

	// ===============================================================
	// Storage
	// ===============================================================

	/**
	 * True when external storage is mounted (read-only counts).
	 */
	public static boolean hasStorage() {
		return hasStorage(false);
	}

	/**
	 * True when external storage is mounted; with requireWriteable, a read-only mount gives false.
	 */
	public static boolean hasStorage(boolean requireWriteable) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return !requireWriteable && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * True when external storage is mounted writable and the app may write to it.
	 */
	public static boolean canWriteToStorage() {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return false;
		}
		Context context = AppResource.getInstance();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
			// scoped storage: shared collections are written through the MediaStore
			return true;
		}
		return context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Closes the stream (null is fine), ignoring a failure to close.
	 */
	public static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	// ===============================================================
	// Views, keyboard, dialogs, menus
	// ===============================================================

	/**
	 * Height in pixels of one line of the view's current font, padding included.
	 */
	public static int calculateFontHeight(TextView textView) {
		Paint.FontMetricsInt fm = textView.getPaint().getFontMetricsInt();
		return (fm.bottom - fm.top) + textView.getPaddingTop() + textView.getPaddingBottom();
	}

	public static int calculateFontHeight(EditText editText) {
		return calculateFontHeight((TextView) editText);
	}

	public static void dismissKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void dismissKeyboard(TextView view) {
		dismissKeyboard((View) view);
	}

	public static void showKeyboard(View view) {
		if (view == null) {
			return;
		}
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * Draws the view (and its children) in software, e.g. for web content.
	 */
	public static void setLayerTypeSoftware(ViewGroup view) {
		if (view != null) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Shows a dialog under an id through the activity's own showDialog(int, Dialog) when it has
	 * one (so it is kept across re-creation); otherwise the dialog is shown directly. Nothing is
	 * shown while the activity is finishing.
	 */
	public static void showDialog(Activity context, int id, Dialog dialog) {
		if (context == null || dialog == null || context.isFinishing()) {
			return;
		}
		try {
			Method m = context.getClass().getMethod("showDialog", int.class, Dialog.class);
			m.invoke(context, id, dialog);
			return;
		} catch (NoSuchMethodException e) {
			// no dialog bookkeeping in this activity
		} catch (Exception e) {
			LogMgr.error(TAG, "showDialog failed", e);
		}
		try {
			dialog.show();
		} catch (Exception e) {
			LogMgr.error(TAG, "Could not show dialog", e);
		}
	}

	/**
	 * Fills an options menu: the view's own menus (ids from 10, in list order), then, with
	 * addNavItems, the nav settings (id = their index), then the settings item under
	 * settingsItemId unless the app hides its settings menu. Returns true when the menu has items.
	 */
	public static boolean setMenuItems(Menu menu, Resources res, int settingsItemId, List<Setting> customMenus,
			boolean addNavItems) {
		if (menu == null) {
			return false;
		}
		menu.clear();
		App app = AppResource.getInstance().getApp();

		if (customMenus != null) {
			for (int i = 0; i < customMenus.size(); i++) {
				Setting setting = customMenus.get(i);
				addMenuItem(menu, res, CUSTOM_MENU_FIRST_ID + i, i, setting);
			}
		}

		if (addNavItems && app != null && app.getNav() != null) {
			ArrayList<Setting> settings = app.getNav().getSettings();
			// nav ids must stay below the custom menu ids
			int count = Math.min(settings.size(), CUSTOM_MENU_FIRST_ID);
			for (int i = 0; i < count; i++) {
				addMenuItem(menu, res, i, 100 + i, settings.get(i));
			}
		}

		boolean hideSettings = (app != null) && (app.isHideSettingsMenu() || app.isAdvancedDisableSettingsMenu());
		if (!hideSettings && settingsItemId >= 0) {
			MenuItem item = menu.add(Menu.NONE, settingsItemId, 1000, getSettingsTitle(res));
			item.setIcon(android.R.drawable.ic_menu_preferences);
		}
		return menu.size() > 0;
	}

	private static void addMenuItem(Menu menu, Resources res, int id, int order, Setting setting) {
		String title = firstNonEmpty(setting.getAttribute("name"), setting.getAttribute("title"),
				setting.getAttribute("label"), setting.getAttribute("item"));
		MenuItem item = menu.add(Menu.NONE, id, order, Template.expand(blankIfNull(title)));
		String icon = firstNonEmpty(setting.getAttribute("icon"), setting.getAttribute("image"));
		if (!TextUtils.isEmpty(icon)) {
			Bitmap bmp = AppImage.getImageWithPath(Template.expand(icon));
			if (bmp != null) {
				item.setIcon(new BitmapDrawable(res, bmp));
			}
		}
	}

	private static String getSettingsTitle(Resources res) {
		try {
			int id = res.getIdentifier("settings", "string", AppResource.getInstance().getPackageName());
			if (id != 0) {
				return res.getString(id);
			}
		} catch (Exception e) {
			// fall through to the default title
		}
		return "Settings";
	}

	private static String firstNonEmpty(String... values) {
		for (String v : values) {
			if (!TextUtils.isEmpty(v)) {
				return v;
			}
		}
		return null;
	}
}
