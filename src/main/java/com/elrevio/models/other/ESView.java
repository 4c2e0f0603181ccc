package com.elrevio.models.other;

import android.text.TextUtils;

import com.elrevio.models.other.settings.Setting;
import com.elrevio.util.Template;
import com.elrevio.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A screen of the app: its app.xml attributes, its segments by anchor (top, middle, bottom) and the
 * settings that make its custom menu items. AppViewControllerActivity shows one ESView, and more
 * as layers on top of it.
 */
public class ESView extends EventHandler {

	protected HashMap<String, String> mAttributesMap;
	private LinkedHashMap<String, Segment> segments = new LinkedHashMap<String, Segment>();
	private ArrayList<Setting> settings = new ArrayList<Setting>();

	public ESView(HashMap<String, String> attributesMap) {
		mAttributesMap = (attributesMap != null) ? attributesMap : new HashMap<String, String>();
	}

	public String expandKey(String key) {
		return Template.expand(mAttributesMap.get(key));
	}

	public String getViewID() {
		return mAttributesMap.get("id");
	}

	public String getName() {
		return Util.blankIfNull(mAttributesMap.get("name"));
	}

	/**
	 * "reportingName" when given and not blank, otherwise the view's name.
	 */
	public String getReportingName() {
		String reportingName = Util.blankIfNull(expandKey("reportingName"));
		return reportingName.length() > 0 ? reportingName : getName();
	}

	/**
	 * Landscape when "orientation" is "landscape" (any case) or "landscape" is true.
	 */
	public boolean isLandscape() {
		return "landscape".equalsIgnoreCase(Util.blankIfNull(mAttributesMap.get("orientation")).trim())
				|| Util.getBool(mAttributesMap.get("landscape"));
	}

	/**
	 * A home-screen widget view: "widget" is true or "type" is "widget".
	 */
	public boolean isWidget() {
		return Util.getBool(mAttributesMap.get("widget"))
				|| "widget".equalsIgnoreCase(Util.blankIfNull(mAttributesMap.get("type")).trim());
	}

	/**
	 * Whether the options menu is offered on this view when the app honours the view's setting
	 * (menuNavigation="menuview"). "menu" or "showMenu" true.
	 */
	public boolean showsMenu() {
		return Util.getBool(expandKey("menu")) || Util.getBool(expandKey("showMenu"));
	}

	/**
	 * The block whose tap runs when the back key is pressed on this view; null when none.
	 */
	public String getBackBlock() {
		String backBlock = expandKey("backBlock");
		return TextUtils.isEmpty(backBlock) ? null : backBlock;
	}

	public int getFillColor() {
		return Util.parseColor(expandKey("fillColor"));
	}

	public String getBackgroundImage() {
		String image = expandKey("backgroundImage");
		return TextUtils.isEmpty(image) ? null : image;
	}

	public boolean isHideStatusBar() {
		return Util.blankIfNull(mAttributesMap.get("statusBar")).equalsIgnoreCase("none")
				|| Util.getBool(mAttributesMap.get("hideStatusBar"));
	}

	/**
	 * A second segment with the same anchor adds its blocks to the first.
	 */
	public void putSegment(String anchor, Segment segment) {
		if (segment == null) {
			return;
		}
		String key = Util.blankIfNull(anchor).toLowerCase();
		Segment existing = segments.get(key);
		if (existing != null && existing != segment) {
			existing.getBlocks().addAll(segment.getBlocks());
		} else {
			segments.put(key, segment);
		}
	}

	/**
	 * Segments in app.xml order.
	 */
	public ArrayList<Segment> getSegments() {
		return new ArrayList<Segment>(segments.values());
	}

	public void addSetting(Setting setting) {
		if (setting != null) {
			settings.add(setting);
		}
	}

	public ArrayList<Setting> getSettings() {
		return settings;
	}

	@Override
	public String getDescription() {
		String desc = "VIEW id=\"" + getViewID() + "\" name=\"" + getName() + "\"";
		for (String key : mAttributesMap.keySet()) {
			if (!key.equals("id") && !key.equals("name")) {
				desc += " " + key + "=\"" + mAttributesMap.get(key) + "\"";
			}
		}
		desc += super.getDescription();
		for (Segment segment : segments.values()) {
			desc += segment.getDescription();
		}
		for (Setting setting : settings) {
			desc += "\n  " + setting.getDescription();
		}
		return desc;
	}
}
