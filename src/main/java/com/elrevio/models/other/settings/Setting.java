package com.elrevio.models.other.settings;

import com.elrevio.models.other.EventHandler;
import com.elrevio.util.Template;
import com.elrevio.util.Util;

import java.util.HashMap;

/**
 * A setting element of app.xml: a nav item, a view's custom menu item, or one entry of a block
 * (a stack child, a pattern cell ...). It keeps the attribute map it was given (not a copy), so a
 * subclass may still change attributes after construction, and takes events like any handler.
 */
public class Setting extends EventHandler {

	protected HashMap<String, String> mAttributesMap;

	public Setting(HashMap<String, String> attributesMap) {
		mAttributesMap = (attributesMap != null) ? attributesMap : new HashMap<String, String>();
	}

	public String getAttribute(String key) {
		return mAttributesMap.get(key);
	}

	/**
	 * The attribute with its templates expanded; null when the attribute is missing.
	 */
	public String expandKey(String key) {
		return Template.expand(mAttributesMap.get(key));
	}

	/**
	 * The "instance" attribute, the setting's position; 0 when missing or not a number.
	 */
	public int getInstance() {
		return Util.zeroIfNotValid(getAttribute("instance"));
	}

	/**
	 * The text shown for the setting (menu title, sheet item ...): "name", else "title", else
	 * "label"; "" when none is given.
	 */
	public String getTitle() {
		String[] keys = {"name", "title", "label", "text"};
		for (String key : keys) {
			String value = Util.blankIfNull(expandKey(key));
			if (value.length() > 0) {
				return value;
			}
		}
		return "";
	}

	@Override
	public String getDescription() {
		String desc = getClass().getSimpleName();
		for (String key : mAttributesMap.keySet()) {
			desc += " " + key + "=\"" + mAttributesMap.get(key) + "\"";
		}
		desc += super.getDescription();
		return desc;
	}
}
