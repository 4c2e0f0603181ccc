package com.elrevio.datasource;

import android.text.TextUtils;

import com.elrevio.models.other.App;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.util.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * A data source declared by a &lt;dataSource&gt; element of app.xml (attributes id, name, type and
 * the kind's own ones) with its tables. Also keeps "extra fields": values set by db_extra on a
 * table/column path that rows fall back to when they have no value of their own.
 */
public abstract class DataSource {
	protected HashMap<String, String> attributes;
	protected LinkedHashMap<String, PrimaryTable> primaryTables = new LinkedHashMap<String, PrimaryTable>();
	private final HashMap<String, String> extraFields = new HashMap<String, String>();

	public DataSource(HashMap<String, String> attributes) {
		this.attributes = attributes != null ? attributes : new HashMap<String, String>();
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public String getDataSourceID() {
		return Util.blankIfNull(attributes.get("id"));
	}

	public String getName() {
		return Util.blankIfNull(attributes.get("name"));
	}

	public void addPrimaryTable(PrimaryTable table) {
		table.setDataSource(this);
		primaryTables.put(table.getName(), table);
	}

	public Set<String> getPrimaryTableNames() {
		return primaryTables.keySet();
	}

	/** The table's query manager; an empty name picks the first table. Null when no such table. */
	public QueryMgr getQueryMgrWithTableName(String tableName) {
		PrimaryTable table;
		if (TextUtils.isEmpty(tableName)) {
			table = primaryTables.isEmpty() ? null : primaryTables.values().iterator().next();
		} else {
			table = primaryTables.get(tableName);
		}
		return table != null ? table.getQueryMgr() : null;
	}

	/** The query manager of the path's table (see getQueryMgrWithTableName). */
	public QueryMgr getQueryMgr(DataSourcePath path) {
		return path == null ? null : getQueryMgrWithTableName(path.getTable());
	}

	private static String extraKey(DataSourcePath path) {
		return Util.blankIfNull(path.getTable()) + "/" + Util.blankIfNull(path.getColumn());
	}

	public String getValueForExtraField(DataSourcePath path) {
		synchronized (extraFields) {
			return extraFields.get(extraKey(path));
		}
	}

	public void setValue(String value, DataSourcePath path) {
		synchronized (extraFields) {
			extraFields.put(extraKey(path), value);
		}
	}

	// ---------------------------------------------------------------------------------------
	// Lookups by path (as AppResource does them): the database part of a path is a data
	// source's id or its name; the table part names a table of that source.
	// ---------------------------------------------------------------------------------------

	public static DataSource findDataSource(App app, DataSourcePath path) {
		if (app == null || path == null)
			return null;
		String db = path.getDatabase();
		if (TextUtils.isEmpty(db))
			return null;
		DataSource ds = app.getDataSourceByDataSourceID(db);
		return ds != null ? ds : app.getDataSourceByDataSourceName(db);
	}

	public static QueryMgr findQueryMgr(App app, DataSourcePath path) {
		DataSource ds = findDataSource(app, path);
		return ds != null ? ds.getQueryMgr(path) : null;
	}
}
