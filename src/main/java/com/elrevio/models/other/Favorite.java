/*
 * Keeps favorites in one shared local database, with every row tagged by a key that
 * getDataSourceKey builds from a data source path. Each instance method filters on that key.
 * saveAndIncrement appends a row at the end of its key's order. findMatching selects matching rows
 * for getByExample and queryByExample, and parseDict turns the stored JSON back into values. Most
 * database errors are logged and end in an empty list, null, false or zero.
 */
package com.elrevio.models.other;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.datasource.DataObject;
import com.elrevio.datasource.DataSource;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.datasource.local.LocalDataObject;
import com.elrevio.datasource.local.LocalDatabase;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A saved favorite: a row of a data source (its puk and values) kept in the "favorites" table
 * of favorites.sqlite in the documents folder. Favorites belong to a data source table, named
 * "dataSourceName/table" whatever form (name or id, with or without column) the path has.
 */
public class Favorite {
	private static final String TAG = Favorite.class.getSimpleName();
	public static final String TABLE = "favorites";
	private static final String DB_FILE = "favorites.sqlite";

	/**
	 * One handle shared by all favorites, opened on first use by getDatabase and never closed
	 * here.
	 */
	private static LocalDatabase sDatabase;

	/**
	 * Filters every query and delete. For example, a path "/News" whose data source is named
	 * "News" and has first primary table "articles" gives "News/articles".
	 */
	private final String mDataSourceKey;
	private String mPuk;
	private HashMap<String, String> mDataObjectDict;
	private String mDataSourceURL;
	private String mDataSourcePath;
	private int mPosition;

	public Favorite(DataSourcePath path, String puk, HashMap<String, String> dataObjectDict) {
		this(getDataSourceKey(path), puk, dataObjectDict);
	}

	private Favorite(String dataSourceKey, String puk, HashMap<String, String> dataObjectDict) {
		mDataSourceKey = dataSourceKey;
		mPuk = puk;
		mDataObjectDict = dataObjectDict;
	}

	/**
	 * Finding the data source by id or name and using its name makes an id-based path and a
	 * name-based path give the same key; the column is dropped. With no matching data source the
	 * database part is used as written, and a missing table leaves a trailing slash, e.g.
	 * "Other/". A null path gives "".
	 */
	private static String getDataSourceKey(DataSourcePath path) {
		if (path == null)
			return "";
		DataSource ds = DataSource.findDataSource(AppResource.getInstance().getApp(), path);
		String db = ds != null ? ds.getName() : Util.blankIfNull(path.getDatabase());
		String table = path.getTable();
		if (TextUtils.isEmpty(table) && ds != null && !ds.getPrimaryTableNames().isEmpty())
			table = ds.getPrimaryTableNames().iterator().next();
		return db + "/" + Util.blankIfNull(table);
	}

	/**
	 * Synchronized so that concurrent first calls open a single connection. CREATE TABLE IF NOT
	 * EXISTS leaves rows from earlier runs in place.
	 */
	private static synchronized LocalDatabase getDatabase() {
		if (sDatabase == null) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(AppResource.getDocumentsPathForFile(DB_FILE), null);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "dataSource TEXT NOT NULL, puk TEXT, dataObject TEXT, dataSourceURL TEXT, "
					+ "dataSourcePath TEXT, position INTEGER)");
			sDatabase = new LocalDatabase(db);
		}
		return sDatabase;
	}

	public HashMap<String, String> getDataObjectDict() {
		if (mDataObjectDict == null)
			mDataObjectDict = new HashMap<String, String>();
		return mDataObjectDict;
	}

	public void setDataObjectDict(HashMap<String, String> dataObjectDict) {
		mDataObjectDict = dataObjectDict;
	}

	public void setDataSourceURL(String url) {
		mDataSourceURL = url;
	}

	public void setDataSourcePath(String path) {
		mDataSourcePath = path;
	}

	/** Saves this favorite after the ones already saved for its data source. */
	public void saveAndIncrement() {
		try {
			LocalDatabase db = getDatabase();
			// Only this key's rows are counted, so each data source keeps its own sequence of
			// positions.
			List<HashMap<String, String>> max = db.query("SELECT MAX(position) AS m FROM " + TABLE + " WHERE dataSource = ?",
					new String[]{mDataSourceKey});
			// The new position is one more than the current maximum read through zeroIfNotValid;
			// e.g. a maximum of "3" gives position 4.
			mPosition = Util.zeroIfNotValid(max.isEmpty() ? null : max.get(0).get("m")) + 1;
			ContentValues values = new ContentValues();
			values.put("dataSource", mDataSourceKey);
			values.put("puk", mPuk);
			// Values are stored as JSON text, which parseDict turns back into a map.
			values.put("dataObject", new JSONObject(getDataObjectDict()).toString());
			values.put("dataSourceURL", mDataSourceURL);
			values.put("dataSourcePath", mDataSourcePath);
			values.put("position", mPosition);
			db.getSQLiteDatabase().insert(TABLE, null, values);
		} catch (Exception e) {
			LogMgr.error(TAG, "Saving favorite failed", e);
		}
	}

	public void deleteForPuk(String puk) {
		try {
			// A null puk is compared as the empty string.
			getDatabase().getSQLiteDatabase().delete(TABLE, "dataSource = ? AND puk = ?", new String[]{mDataSourceKey, Util.blankIfNull(puk)});
		} catch (Exception e) {
			LogMgr.error(TAG, "Deleting favorite failed", e);
		}
	}

	public static void removeAllFavoritesForDataSourcePath(DataSourcePath path) {
		try {
			// Removes every favorite whose key matches the path's key, whatever form the path was
			// written in.
			getDatabase().getSQLiteDatabase().delete(TABLE, "dataSource = ?", new String[]{getDataSourceKey(path)});
		} catch (Exception e) {
			LogMgr.error(TAG, "Deleting favorites failed", e);
		}
	}

	/** True when table has a row of this favorite's data source whose column holds value. */
	public boolean doesContain(String table, String column, String value) {
		try {
			// Table and column are quoted as identifiers and the value is bound, so any table in
			// favorites.sqlite that has a dataSource column can be checked. A null value is
			// compared as "".
			List<HashMap<String, String>> rows = getDatabase().query("SELECT COUNT(*) AS c FROM " + LocalDatabase.quote(table)
					+ " WHERE " + LocalDatabase.quote(column) + " = ? AND dataSource = ?", new String[]{Util.blankIfNull(value), mDataSourceKey});
			return !rows.isEmpty() && Util.zeroIfNotValid(rows.get(0).get("c")) > 0;
		} catch (Exception e) {
			LogMgr.error(TAG, e);
			return false;
		}
	}

	/** Number of favorites of this favorite's data source. */
	public int getCount() {
		try {
			List<HashMap<String, String>> rows = getDatabase().query("SELECT COUNT(*) AS c FROM " + TABLE + " WHERE dataSource = ?",
					new String[]{mDataSourceKey});
			return rows.isEmpty() ? 0 : Util.zeroIfNotValid(rows.get(0).get("c"));
		} catch (Exception e) {
			LogMgr.error(TAG, e);
			return 0;
		}
	}

	/** Saved favorites of the same data source (and the same puk, when this one has one), in order. */
	private List<HashMap<String, String>> findMatching() {
		try {
			// With no puk, every favorite of the key matches, so getByExample then returns the one
			// with the lowest position.
			if (TextUtils.isEmpty(mPuk))
				return getDatabase().query("SELECT * FROM " + TABLE + " WHERE dataSource = ? ORDER BY position", new String[]{mDataSourceKey});
			return getDatabase().query("SELECT * FROM " + TABLE + " WHERE dataSource = ? AND puk = ? ORDER BY position",
					new String[]{mDataSourceKey, mPuk});
		} catch (Exception e) {
			LogMgr.error(TAG, e);
			return new ArrayList<HashMap<String, String>>();
		}
	}

	private static HashMap<String, String> parseDict(String json) {
		HashMap<String, String> dict = new HashMap<String, String>();
		if (TextUtils.isEmpty(json))
			return dict;
		try {
			JSONObject object = new JSONObject(json);
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// A JSON null comes back as a Java null rather than as text.
				dict.put(key, object.isNull(key) ? null : object.getString(key));
			}
		} catch (JSONException e) {
			LogMgr.error(TAG, e);
		}
		return dict;
	}

	/** The first saved favorite like this one, or null. */
	public Favorite getByExample() {
		List<HashMap<String, String>> rows = findMatching();
		if (rows.isEmpty())
			return null;
		HashMap<String, String> row = rows.get(0);
		// The copy keeps this favorite's key, so calls made on it filter the same rows.
		Favorite favorite = new Favorite(mDataSourceKey, row.get("puk"), parseDict(row.get("dataObject")));
		favorite.mDataSourceURL = row.get("dataSourceURL");
		favorite.mDataSourcePath = row.get("dataSourcePath");
		favorite.mPosition = Util.zeroIfNotValid(row.get("position"));
		return favorite;
	}

	/** The saved values of every favorite like this one. */
	public List<LocalDataObject> queryByExample() {
		List<LocalDataObject> results = new ArrayList<LocalDataObject>();
		for (HashMap<String, String> row : findMatching())
			results.add(new LocalDataObject(parseDict(row.get("dataObject"))));
		return results;
	}

	/** The favorite of the row under the cursor of the path's data source, or null. */
	public static Favorite getCurrentFavoriteForDataSourcePath(DataSourcePath path) {
		QueryMgr queryMgr = DataSource.findQueryMgr(AppResource.getInstance().getApp(), path);
		// Without a puk column on the query manager the current row cannot be identified, so no
		// favorite is looked up.
		if (queryMgr == null || TextUtils.isEmpty(queryMgr.getPuk()))
			return null;
		QueryResults results = queryMgr.getCurrentQueryResults();
		DataObject row = results != null ? results.getCurrentRow() : null;
		String puk = row != null ? row.getObjectForKey(queryMgr.getPuk()) : null;
		if (TextUtils.isEmpty(puk))
			return null;
		// The example is built with no values; it carries only the key and puk that getByExample
		// matches on.
		return new Favorite(path, puk, null).getByExample();
	}
}
