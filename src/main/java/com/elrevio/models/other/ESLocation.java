package com.elrevio.models.other;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;

/**
 * A named location (latitude and longitude as given, e.g. by the loc_add action). save() appends
 * it to the "locations" table of the user-data database in the app's documents folder, with the
 * time it was saved.
 */
public class ESLocation {
	private static final String TAG = ESLocation.class.getSimpleName();

	public static final String DB_FILE_NAME = "es_user_data.sqlite";
	public static final String TABLE_NAME = "locations";

	private final String mName;
	private final String mLatitude;
	private final String mLongitude;

	public ESLocation(String name, String latitude, String longitude) {
		mName = name;
		mLatitude = latitude;
		mLongitude = longitude;
	}

	/**
	 * Appends this location to the locations table.
	 *
	 * @return true when the row was written
	 */
	public boolean save() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(AppResource.getDocumentsPathForFile(DB_FILE_NAME), null);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, latitude TEXT, longitude TEXT, created INTEGER)");
			ContentValues values = new ContentValues();
			values.put("name", mName);
			values.put("latitude", mLatitude);
			values.put("longitude", mLongitude);
			values.put("created", System.currentTimeMillis());
			long id = db.insert(TABLE_NAME, null, values);
			LogMgr.debug(TAG, String.format("Saved location [%s] %s,%s as row %d", mName, mLatitude, mLongitude, id));
			return id != -1;
		} catch (Exception e) {
			LogMgr.error(TAG, "Can't save location " + mName, e);
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
