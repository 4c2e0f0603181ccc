package com.elrevio.models.other;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;

/**
 * One to-do item: a name and a tag grouping items (e.g. from the todo_add action). save() appends
 * it to the "todo_items" table of the user-data database in the app's documents folder, not done,
 * with the time it was saved.
 */
public class ToDoItem {
	private static final String TAG = ToDoItem.class.getSimpleName();

	public static final String TABLE_NAME = "todo_items";

	private String mName = "";
	private String mTag = "";

	public ToDoItem() {
	}

	public void setName(String name) {
		mName = name;
	}

	public void setTag(String tag) {
		mTag = tag;
	}

	/**
	 * Appends this item to the to-do table.
	 *
	 * @return true when the row was written
	 */
	public boolean save() {
		SQLiteDatabase db = null;
		try {
			db = SQLiteDatabase.openOrCreateDatabase(AppResource.getDocumentsPathForFile(ESLocation.DB_FILE_NAME), null);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_NAME
					+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, tag TEXT, done INTEGER DEFAULT 0, created INTEGER)");
			ContentValues values = new ContentValues();
			values.put("name", mName);
			values.put("tag", mTag);
			values.put("done", 0);
			values.put("created", System.currentTimeMillis());
			long id = db.insert(TABLE_NAME, null, values);
			LogMgr.debug(TAG, String.format("Saved to-do item [%s] tag [%s] as row %d", mName, mTag, id));
			return id != -1;
		} catch (Exception e) {
			LogMgr.error(TAG, "Can't save to-do item " + mName, e);
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
		}
	}
}
