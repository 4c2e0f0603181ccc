package com.elrevio.datasource.local;

import android.text.TextUtils;

import com.elrevio.datasource.DataObject;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.DataSourcePath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Queries one table of a local data source: SELECT * with the filters as a WHERE clause (values
 * as ? parameters; a criteria holding % matches with LIKE, else with =) and the sort field as
 * ORDER BY. The query runs again when the results are dirty. One query state (filters, sort,
 * cursor) can be saved and restored.
 */
public class LocalQueryMgr extends QueryMgr {
	private static final String TAG = LocalQueryMgr.class.getSimpleName();

	private String mSortColumn;
	private boolean mSortDescending;
	private SavedState mSavedState;

	private static class SavedState {
		ArrayList<QueryFilter> filters;
		String sortColumn;
		boolean sortDescending;
		int cursorIndex;
	}

	public LocalQueryMgr(LocalPrimaryTable table) {
		super(table);
		mSortColumn = table.getSortField();
		mSortDescending = table.isSortDescending();
	}

	public LocalDataSource getLocalDataSource() {
		return (LocalDataSource) getDataSource();
	}

	@Override
	public synchronized QueryResults getCurrentQueryResults() {
		if (currentResults == null || dirty)
			runQuery();
		return currentResults;
	}

	private synchronized void runQuery() {
		StringBuilder sql = new StringBuilder("SELECT * FROM " + LocalDatabase.quote(table.getName()));
		ArrayList<String> args = new ArrayList<String>();

		// filters grouped by column: any criteria of a column, every column
		LinkedHashMap<String, List<String>> byColumn = new LinkedHashMap<String, List<String>>();
		for (QueryFilter filter : filters) {
			if (!byColumn.containsKey(filter.column))
				byColumn.put(filter.column, new ArrayList<String>());
			byColumn.get(filter.column).add(filter.criteria);
		}
		boolean firstColumn = true;
		for (String column : byColumn.keySet()) {
			sql.append(firstColumn ? " WHERE (" : " AND (");
			firstColumn = false;
			boolean firstCriteria = true;
			for (String criteria : byColumn.get(column)) {
				if (!firstCriteria)
					sql.append(" OR ");
				firstCriteria = false;
				sql.append(LocalDatabase.quote(column)).append(criteria.contains("%") ? " LIKE ?" : " = ?");
				args.add(criteria);
			}
			sql.append(')');
		}
		if (!TextUtils.isEmpty(mSortColumn)) {
			sql.append(" ORDER BY ").append(LocalDatabase.quote(mSortColumn));
			if (mSortDescending)
				sql.append(" DESC");
		}

		ArrayList<DataObject> rows = new ArrayList<DataObject>();
		try {
			for (HashMap<String, String> row : getLocalDataSource().getDatabase().query(sql.toString(), args.toArray(new String[args.size()])))
				rows.add(new LocalDataObject(row));
		} catch (Exception e) {
			LogMgr.error(TAG, "Query failed: " + sql, e);
		}
		installResults(rows);
	}

	/** Sorts by the path's column; the query runs again from the first row. */
	public synchronized void setSortField(DataSourcePath path, boolean descending) {
		mSortColumn = path != null ? path.getColumn() : null;
		mSortDescending = descending;
		resetCursor = true;
		dirty = true;
	}

	public synchronized void saveQueryState() {
		SavedState state = new SavedState();
		state.filters = new ArrayList<QueryFilter>(filters);
		state.sortColumn = mSortColumn;
		state.sortDescending = mSortDescending;
		state.cursorIndex = currentResults != null ? currentResults.getCursorIndex() : 0;
		mSavedState = state;
	}

	/** Puts back the last saved filters, sort and cursor; nothing happens if none was saved. */
	public synchronized void restoreQueryState() {
		if (mSavedState == null)
			return;
		filters = new ArrayList<QueryFilter>(mSavedState.filters);
		mSortColumn = mSavedState.sortColumn;
		mSortDescending = mSavedState.sortDescending;
		resetCursor = true;
		dirty = true;
		QueryResults results = getCurrentQueryResults();
		if (results != null && mSavedState.cursorIndex < results.getCount())
			results.setCursorIndex(mSavedState.cursorIndex);
	}

	/**
	 * Queries again now (loadSynchronously) or on the main thread's next turn; listeners are told
	 * of the new results either way.
	 */
	public void refresh(boolean loadSynchronously) {
		setDirty();
		Runnable reload = new Runnable() {
			public void run() {
				notifyQueryFinished(getCurrentQueryResults());
			}
		};
		if (loadSynchronously)
			reload.run();
		else
			runOnMainThread(reload);
	}

	@Override
	public void refresh() {
		refresh(true);
	}
}
