package com.elrevio.models.other;

import android.text.TextUtils;

/**
 * A path into the app's data, written in app.xml as "/database/table/column" (the leading slash is
 * optional). The database part names a data source by id or name; table and column are optional.
 * Missing parts are null, so "/News" has a database only and "/News/articles" a database and a
 * table.
 */
public class DataSourcePath {

	private static final String SEPARATOR = "/";

	private String mDatabase;
	private String mTable;
	private String mColumn;

	/**
	 * A null or blank path gives a path whose parts are all null.
	 */
	public DataSourcePath(String path) {
		parse(path);
	}

	public DataSourcePath(String database, String table, String column) {
		mDatabase = blankToNull(database);
		mTable = blankToNull(table);
		mColumn = blankToNull(column);
	}

	private void parse(String path) {
		if (path == null) {
			return;
		}
		String trimmed = path.trim();
		// A "ds:" prefix, as in a template, is tolerated.
		if (trimmed.startsWith("ds:")) {
			trimmed = trimmed.substring(3).trim();
		}
		while (trimmed.startsWith(SEPARATOR)) {
			trimmed = trimmed.substring(1);
		}
		if (trimmed.length() == 0) {
			return;
		}
		// At most three parts: anything after the second separator belongs to the column.
		String[] parts = trimmed.split(SEPARATOR, 3);
		mDatabase = blankToNull(parts[0]);
		if (parts.length > 1) {
			mTable = blankToNull(parts[1]);
		}
		if (parts.length > 2) {
			mColumn = blankToNull(parts[2]);
		}
	}

	private static String blankToNull(String s) {
		if (s == null) {
			return null;
		}
		String t = s.trim();
		return t.length() == 0 ? null : t;
	}

	public String getDatabase() {
		return mDatabase;
	}

	public String getTable() {
		return mTable;
	}

	public String getColumn() {
		return mColumn;
	}

	/**
	 * True when the path names at least a database.
	 */
	public boolean isValid() {
		return !TextUtils.isEmpty(mDatabase);
	}

	/**
	 * The path without its column, e.g. "/News/articles" for "/News/articles/title".
	 */
	public DataSourcePath getTablePath() {
		return new DataSourcePath(mDatabase, mTable, null);
	}

	/**
	 * The path written back in its normal form, e.g. "/News/articles/title"; "" when empty.
	 */
	public String getDescription() {
		if (mDatabase == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(SEPARATOR).append(mDatabase);
		if (mTable != null) {
			sb.append(SEPARATOR).append(mTable);
			if (mColumn != null) {
				sb.append(SEPARATOR).append(mColumn);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return getDescription();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof DataSourcePath)) {
			return false;
		}
		return getDescription().equals(((DataSourcePath) o).getDescription());
	}

	@Override
	public int hashCode() {
		return getDescription().hashCode();
	}
}
