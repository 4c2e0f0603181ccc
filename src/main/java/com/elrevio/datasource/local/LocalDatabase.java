package com.elrevio.datasource.local;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The open SQLite database of a local data source.
 */
public class LocalDatabase {
	private final SQLiteDatabase mDatabase;

	public LocalDatabase(SQLiteDatabase database) {
		mDatabase = database;
	}

	public SQLiteDatabase getSQLiteDatabase() {
		return mDatabase;
	}

	/** Runs one statement as given (sqlite_execute); errors are thrown as SQLiteException. */
	public void executeSQLite(String sql) throws SQLiteException {
		mDatabase.execSQL(sql);
	}

	/** Runs a query whose values are bound to its ? parameters; each row maps column -> text. */
	public ArrayList<HashMap<String, String>> query(String sql, String[] args) throws SQLiteException {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		Cursor cursor = mDatabase.rawQuery(sql, args);
		try {
			String[] columns = cursor.getColumnNames();
			while (cursor.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < columns.length; i++) {
					row.put(columns[i], cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? null : cursor.getString(i));
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	/** Double-quotes an identifier (table or column name) for SQL. */
	public static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
