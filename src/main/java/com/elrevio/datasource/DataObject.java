package com.elrevio.datasource;

import java.util.HashMap;

/**
 * One row of query results: column name -> value. The reserved keys "_visited" and "_new"
 * answer "true"/"false" from the row's query manager unless the row has columns of that name.
 */
public class DataObject {
	public static final String KEY_VISITED = "_visited";
	public static final String KEY_NEW = "_new";

	protected final HashMap<String, String> dataObjectMap;
	private QueryMgr queryMgr;
	private int rowIndex = -1;

	public DataObject(HashMap<String, String> map) {
		dataObjectMap = map != null ? map : new HashMap<String, String>();
	}

	public HashMap<String, String> getDataObjectMap() {
		return dataObjectMap;
	}

	public String getObjectForKey(String key) {
		if (key == null)
			return null;
		String value = dataObjectMap.get(key);
		if (value == null && queryMgr != null) {
			if (KEY_VISITED.equals(key))
				return queryMgr.isVisited(this) ? "true" : "false";
			if (KEY_NEW.equals(key))
				return queryMgr.isNew(this) ? "true" : "false";
		}
		return value;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	void attach(QueryMgr queryMgr, int rowIndex) {
		this.queryMgr = queryMgr;
		this.rowIndex = rowIndex;
	}

	@Override
	public String toString() {
		return dataObjectMap.toString();
	}
}
