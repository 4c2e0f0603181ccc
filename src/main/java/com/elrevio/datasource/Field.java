package com.elrevio.datasource;

import com.elrevio.util.Util;

import java.util.HashMap;

/**
 * One column of a data source table, as declared by a &lt;field&gt; element of app.xml.
 * Attributes: name (the column), type, path (remote: where the value sits inside a row),
 * puk="true" (the field is the table's primary unique key).
 */
public abstract class Field {
	protected HashMap<String, String> attributes;

	public Field(HashMap<String, String> attributes) {
		this.attributes = attributes != null ? attributes : new HashMap<String, String>();
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String getName() {
		return Util.blankIfNull(attributes.get("name"));
	}

	public String getType() {
		return Util.blankIfNull(attributes.get("type"));
	}

	public boolean isPuk() {
		return Util.getBool(attributes.get("puk"));
	}
}
