/*
 * Holds navigation settings built from an attribute map. The constructor applies fillColor and
 * sections, matched case-insensitively, and ignores other keys. Settings are kept in the order
 * addSetting is called. addSetting also records a view id against the setting's instance number
 * when the setting's "switch" event list holds a SwitchViewAction, and getNavOrderByViewId reads
 * that record back. getDescription prints the nav line followed by one line per setting.
 */
package com.elrevio.models.other;

import com.elrevio.models.other.scripts.Script;
import com.elrevio.models.other.scripts.SwitchViewAction;
import com.elrevio.models.other.settings.Setting;
import com.elrevio.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

public class Nav {
	protected int                        sections         			= 0;
	protected int                        fillColor      			= 0;
	protected ArrayList<Setting> settings         		= new ArrayList<Setting>();
	/**
	 * Maps the view id targeted by a setting's switch action to that setting's instance attribute;
	 * a later setting that targets the same view overwrites the earlier entry.
	 */
	protected HashMap<String, Integer>   mViewIdToOrderMap 	= new HashMap<String, Integer>();
	
	public Nav(HashMap<String, String> attributesMap) {
		if (attributesMap != null) { setAttributes(attributesMap); }
	}
	
	private void setAttributes(HashMap<String, String> attributesMap) {
		for (String attrName : attributesMap.keySet()) {
			String attrValue = attributesMap.get(attrName);
			if ("fillColor".equalsIgnoreCase(attrName)) {
				setFillColor(attrValue);
			} else if ("sections".equalsIgnoreCase(attrName)) {
				setSections(attrValue);
			}
		}
	}
	
	public ArrayList<Setting> getSettings() {
		return settings;
	}
	/**
	 * Returns -1 for any view id that addSetting never registered.
	 */
	public int getNavOrderByViewId(String viewId) {
		Integer order = mViewIdToOrderMap.get(viewId);
		if (order == null) {
			order = -1;
		}
		return order;
	}
	public void addSetting(Setting setting) {
		// Only the first script whose class is exactly SwitchViewAction is indexed, because
		// getClass is compared, so subclasses don't match. Its instance attribute must parse as an
		// int; otherwise parseInt throws before the setting is added to the list.
		ArrayList<Script> scripts = setting.getEventMap().get("switch");
		if (scripts != null) {
			for (Script script : scripts) {
				if (script.getClass().equals(SwitchViewAction.class)) {
					mViewIdToOrderMap.put(script.getAttribute("view"), Integer.parseInt(setting.getAttribute("instance")));
					break;
				}
			}
		}
		settings.add(setting);
	}
	public int getSections() {
		return sections;
	}
	public void setSections(int sections) {
		this.sections = sections;
	}
	public void setSections(String sections) {
		this.sections = Util.zeroIfNotValid(sections);
	}
	public int getFillColor() {
		return fillColor;
	}
	public void setFillColor(int fillColor) {
		this.fillColor = fillColor;
	}

	public void setFillColor(String fillColor) {
		this.fillColor = Util.parseColor(fillColor);
	}

	
	
	/**
	 * The fill color is printed as HTML hex, and each setting's own description follows on an
	 * indented line.
	 */
	public String getDescription() {
		
		String desc = "\nNAV fillColor=\"" + Util.intToHtmlHex(fillColor) + "\" sections=\"" + sections + "\"";
		
		for (Setting setting : settings) {
			desc = desc + "\n " + setting.getDescription();
		}
		
		return desc;
	}
	

}
