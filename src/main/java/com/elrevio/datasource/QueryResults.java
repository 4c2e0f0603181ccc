package com.elrevio.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The rows of one query, a cursor (the current row's index) and the query's state variables
 * (set by dict_add with a feed, read by [[dsvar:...]]).
 */
public class QueryResults {
	private final QueryMgr queryMgr;
	private final ArrayList<DataObject> rows = new ArrayList<DataObject>();
	private int cursorIndex = 0;
	private HashMap<String, String> stateVariables = new HashMap<String, String>();

	public QueryResults(QueryMgr queryMgr, List<? extends DataObject> rows) {
		this.queryMgr = queryMgr;
		appendRows(rows);
	}

	public synchronized void appendRows(List<? extends DataObject> newRows) {
		if (newRows == null)
			return;
		for (DataObject row : newRows) {
			row.attach(queryMgr, rows.size());
			rows.add(row);
		}
	}

	public synchronized int getCount() {
		return rows.size();
	}

	public synchronized int getCursorIndex() {
		return cursorIndex;
	}

	public synchronized void setCursorIndex(int index) {
		cursorIndex = index;
	}

	/** The row under the cursor, or null when the cursor is outside the rows. */
	public synchronized DataObject getCurrentRow() {
		return getRowAtIndex(cursorIndex);
	}

	public synchronized DataObject getRowAtIndex(int index) {
		return (index >= 0 && index < rows.size()) ? rows.get(index) : null;
	}

	public synchronized List<DataObject> getRows() {
		return new ArrayList<DataObject>(rows);
	}

	/** The variable's value, or "" when it was never set. */
	public synchronized String getStateVariable(String name) {
		String value = stateVariables.get(name);
		return value != null ? value : "";
	}

	public synchronized void setStateVariable(String name, String value) {
		if (value == null)
			stateVariables.remove(name);
		else
			stateVariables.put(name, value);
	}

	synchronized HashMap<String, String> getStateVariables() {
		return stateVariables;
	}

	/** A new query of the same manager keeps the variables of the one it replaces. */
	synchronized void takeStateVariables(QueryResults previous) {
		if (previous != null && previous != this)
			stateVariables = previous.getStateVariables();
	}
}
