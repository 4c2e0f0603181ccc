package com.elrevio.models.other.settings;

import com.elrevio.models.other.FontSpec;
import com.elrevio.util.RenderTextUtil;
import com.elrevio.util.Util;

import java.util.HashMap;

public class ListSetting extends Setting {

	public ListSetting(HashMap<String, String> attributes) {
		super(attributes);
		// convert item, if necessary, to HTML markup
		String item = attributes.get("item");
		String cvtItem = RenderTextUtil.getHtmlFromTextMarkup(item);
		// The item is replaced, and HTML rendering flagged, only when conversion changed the text.
		// Plain text, or no item, stays as given.
		if (item != null && !item.equals(cvtItem)) {
			attributes.put("item", cvtItem);
			// TODO make a constant for setting key
			attributes.put("isHtmlEnabled", "true");
		}
	}

	public String getItem() {
		return Util.blankIfNull(expandKey("item"));
	}
	
	public FontSpec getFontSpec() {
		return new FontSpec(expandKey("font"));
	}
	
	public int getMaxLines() {
		// Never below 1, so a result of 0 from the lookup still gives one line.
		return Math.max(Util.zeroIfNotValid(expandKey("maxLines")),1);
	}
	
	public boolean createLinks() {
		return(Util.getBool(expandKey("createLinks")));
	}
	
	public boolean isHtmlEnabled() {
		return(Util.getBool(expandKey("isHtmlEnabled")));
	}
}
