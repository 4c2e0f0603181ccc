package com.elrevio.datasource.remote;

import android.text.TextUtils;

import com.elrevio.datasource.Field;

import java.util.HashMap;

/**
 * A column of a remote table: its value is the XPath "path" (default: the field's name)
 * evaluated against the row's node, e.g. "title", "enclosure/@url".
 */
public class RemoteField extends Field {

	public RemoteField(HashMap<String, String> attributes) {
		super(attributes);
	}

	public String getPath() {
		String path = getAttribute("path");
		return TextUtils.isEmpty(path) ? getName() : path;
	}
}
