package com.elrevio.datasource;

import java.util.ArrayList;

/**
 * Pins the cursors of some query managers to fixed rows: bind() moves each cursor to its row
 * (remembering where it was) and unbind() puts it back. A controller bound to a state shows
 * its own record whatever the shared cursor points at.
 */
public class DataSourceState {
	private static class Entry {
		final int cursorIndex;
		final QueryMgr queryMgr;
		// one entry per bind() still open; null results when there was nothing to move
		final ArrayList<QueryResults> boundResults = new ArrayList<QueryResults>();
		final ArrayList<Integer> saved = new ArrayList<Integer>();

		Entry(int cursorIndex, QueryMgr queryMgr) {
			this.cursorIndex = cursorIndex;
			this.queryMgr = queryMgr;
		}
	}

	private final ArrayList<Entry> entries = new ArrayList<Entry>();

	public void addCursorIndex(int cursorIndex, QueryMgr queryMgr) {
		if (queryMgr != null)
			entries.add(new Entry(cursorIndex, queryMgr));
	}

	public void bind() {
		for (Entry entry : entries) {
			QueryResults results = entry.queryMgr.getCurrentQueryResults();
			entry.boundResults.add(results);
			entry.saved.add(results != null ? results.getCursorIndex() : 0);
			if (results != null)
				results.setCursorIndex(entry.cursorIndex);
		}
	}

	public void unbind() {
		for (int i = entries.size() - 1; i >= 0; i--) {
			Entry entry = entries.get(i);
			int last = entry.boundResults.size() - 1;
			if (last >= 0) {
				QueryResults results = entry.boundResults.remove(last);
				int savedIndex = entry.saved.remove(last);
				if (results != null)
					results.setCursorIndex(savedIndex);
			}
		}
	}
}
