package com.elrevio.datasource.local;

import com.elrevio.datasource.Field;

import java.util.HashMap;

/**
 * A column of a local (SQLite) table. The type attribute picks the column's SQL type.
 */
public class LocalField extends Field {

	public LocalField(HashMap<String, String> attributes) {
		super(attributes);
	}

	public String getSQLType() {
		String type = getType().toLowerCase();
		if (type.startsWith("int") || type.startsWith("bool") || type.equals("long"))
			return "INTEGER";
		if (type.equals("real") || type.equals("float") || type.equals("double") || type.equals("number"))
			return "REAL";
		if (type.equals("blob"))
			return "BLOB";
		return "TEXT";
	}
}
