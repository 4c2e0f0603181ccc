package com.elrevio.datasource;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.DataSourcePath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Runs the query of one table and holds its current results. Keeps the filters (column ->
 * criteria; several on one column match any of them, filters on different columns must all
 * match), the registered listeners, and the visited and "new" marks of rows, which are kept in
 * SharedPreferences by row key (the puk column's value, else the row index).
 */
public abstract class QueryMgr {
	private static final String TAG = QueryMgr.class.getSimpleName();
	private static final String VISITED_PREFS = "es_ds_visited";
	private static final String SEEN_PREFS = "es_ds_seen";

	public static class QueryFilter {
		public final String column;
		public final String criteria;

		public QueryFilter(String column, String criteria) {
			this.column = column;
			this.criteria = criteria;
		}
	}

	protected final PrimaryTable table;
	protected QueryResults currentResults;
	protected boolean dirty = true;
	/** Set when filters or sort change, so the next query starts at the first row. */
	protected boolean resetCursor = false;
	protected ArrayList<QueryFilter> filters = new ArrayList<QueryFilter>();
	private final Set<QueryMgrListener> listeners = Collections.newSetFromMap(new WeakHashMap<QueryMgrListener, Boolean>());

	public QueryMgr(PrimaryTable table) {
		this.table = table;
	}

	/** The current results, running the query first when there are none or they are dirty. */
	public abstract QueryResults getCurrentQueryResults();

	public DataSource getDataSource() {
		return table.getDataSource();
	}

	/** Column that identifies a row. */
	public String getPuk() {
		return table.getPuk();
	}

	public synchronized void setDirty() {
		dirty = true;
	}

	public void refresh() {
		setDirty();
		QueryResults results = getCurrentQueryResults();
		if (results != null)
			notifyQueryFinished(results);
	}

	public boolean hasMoreResults() {
		return false;
	}

	/** Fetches the next page, if the source has pages; listeners hear of the appended rows. */
	public void fetchMoreResults() {
	}

	// ----- filters -------------------------------------------------------------------------

	public synchronized void addQueryFilterWithPath(DataSourcePath path, String criteria) {
		if (path == null || TextUtils.isEmpty(path.getColumn()))
			return;
		filters.add(new QueryFilter(path.getColumn(), criteria == null ? "" : criteria));
		filtersChanged();
	}

	public synchronized void clearQueryFilters() {
		filters.clear();
		filtersChanged();
	}

	public synchronized void clearQueryFiltersForPath(DataSourcePath path) {
		if (path == null)
			return;
		String column = path.getColumn();
		for (int i = filters.size() - 1; i >= 0; i--) {
			if (TextUtils.equals(filters.get(i).column, column))
				filters.remove(i);
		}
		filtersChanged();
	}

	protected void filtersChanged() {
		resetCursor = true;
		dirty = true;
	}

	/** In-memory form of the filters, for sources that cannot filter at the source. */
	protected boolean matchesFilters(Map<String, String> row, List<QueryFilter> activeFilters) {
		Set<String> columns = new HashSet<String>();
		for (QueryFilter f : activeFilters)
			columns.add(f.column);
		for (String column : columns) {
			String value = row.get(column);
			boolean any = false;
			for (QueryFilter f : activeFilters) {
				if (f.column.equals(column) && f.criteria.equals(value)) {
					any = true;
					break;
				}
			}
			if (!any)
				return false;
		}
		return true;
	}

	/** Installs newly queried rows as the current results, keeping state variables and cursor. */
	protected synchronized QueryResults installResults(List<? extends DataObject> rows) {
		QueryResults previous = currentResults;
		QueryResults results = new QueryResults(this, rows);
		results.takeStateVariables(previous);
		if (previous != null && !resetCursor && previous.getCursorIndex() < results.getCount())
			results.setCursorIndex(Math.max(0, previous.getCursorIndex()));
		currentResults = results;
		dirty = false;
		resetCursor = false;
		return results;
	}

	// ----- listeners -----------------------------------------------------------------------

	public void addListener(QueryMgrListener listener) {
		synchronized (listeners) {
			if (listener != null)
				listeners.add(listener);
		}
	}

	public void removeListener(QueryMgrListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	private List<QueryMgrListener> listenerSnapshot() {
		synchronized (listeners) {
			return new ArrayList<QueryMgrListener>(listeners);
		}
	}

	/** Posts to the main thread (also from it, so listeners never run inside a query). */
	protected static void runOnMainThread(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	protected void notifyQueryFinished(final QueryResults results) {
		final List<QueryMgrListener> snapshot = listenerSnapshot();
		runOnMainThread(new Runnable() {
			public void run() {
				for (QueryMgrListener l : snapshot)
					l.didFinishQueryWithResults(QueryMgr.this, results);
			}
		});
	}

	protected void notifyQueryFailed(final String error) {
		final List<QueryMgrListener> snapshot = listenerSnapshot();
		runOnMainThread(new Runnable() {
			public void run() {
				for (QueryMgrListener l : snapshot)
					l.didFailQueryWithError(QueryMgr.this, error);
			}
		});
	}

	protected void notifyAppendFinished(final QueryResults results) {
		final List<QueryMgrListener> snapshot = listenerSnapshot();
		runOnMainThread(new Runnable() {
			public void run() {
				for (QueryMgrListener l : snapshot)
					l.didFinishAppendWithResults(QueryMgr.this, results);
			}
		});
	}

	protected void notifyAppendFailed(final String error) {
		final List<QueryMgrListener> snapshot = listenerSnapshot();
		runOnMainThread(new Runnable() {
			public void run() {
				for (QueryMgrListener l : snapshot)
					l.didFailAppendWithError(QueryMgr.this, error);
			}
		});
	}

	// ----- visited and new marks -----------------------------------------------------------

	/** "dataSourceName/tableName", the key the marks are kept under. */
	public String getKey() {
		DataSource ds = getDataSource();
		return (ds != null ? ds.getName() : "") + "/" + table.getName();
	}

	private static SharedPreferences prefs(String name) {
		return AppResource.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private String rowKey(DataObject row, int index) {
		String puk = getPuk();
		String value = (row != null && !TextUtils.isEmpty(puk)) ? row.getDataObjectMap().get(puk) : null;
		return getKey() + "|" + (TextUtils.isEmpty(value) ? "#" + index : value);
	}

	/** Marks the row at index visited with the given colour (-2: the default visited colour). */
	public void setVisitedColor(int index, int color) {
		QueryResults results = getCurrentQueryResults();
		DataObject row = results != null ? results.getRowAtIndex(index) : null;
		if (row == null) {
			LogMgr.warn(TAG, "No row " + index + " to mark visited in " + getKey());
			return;
		}
		prefs(VISITED_PREFS).edit().putInt(rowKey(row, index), color).apply();
	}

	public boolean isVisited(DataObject row) {
		return prefs(VISITED_PREFS).contains(rowKey(row, row.getRowIndex()));
	}

	public void resetVisited() {
		SharedPreferences sp = prefs(VISITED_PREFS);
		SharedPreferences.Editor editor = sp.edit();
		String prefix = getKey() + "|";
		for (String key : sp.getAll().keySet()) {
			if (key.startsWith(prefix))
				editor.remove(key);
		}
		editor.apply();
	}

	/** A row is new until clearNumNewResults has seen its puk. Rows without a puk are never new. */
	public boolean isNew(DataObject row) {
		String puk = getPuk();
		String value = TextUtils.isEmpty(puk) ? null : row.getDataObjectMap().get(puk);
		if (TextUtils.isEmpty(value))
			return false;
		return !prefs(SEEN_PREFS).getStringSet(getKey(), Collections.<String>emptySet()).contains(value);
	}

	/** Marks every current row of database/table (names) as seen, so none counts as new. */
	public void clearNumNewResults(String database, String tableName) {
		String key = database + "/" + (TextUtils.isEmpty(tableName) ? table.getName() : tableName);
		String puk = getPuk();
		QueryResults results = getCurrentQueryResults();
		if (TextUtils.isEmpty(puk) || results == null)
			return;
		SharedPreferences sp = prefs(SEEN_PREFS);
		Set<String> seen = new HashSet<String>(sp.getStringSet(key, Collections.<String>emptySet()));
		for (DataObject row : results.getRows()) {
			String value = row.getDataObjectMap().get(puk);
			if (!TextUtils.isEmpty(value))
				seen.add(value);
		}
		sp.edit().putStringSet(key, seen).apply();
	}
}
