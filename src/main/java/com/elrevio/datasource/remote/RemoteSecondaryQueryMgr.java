package com.elrevio.datasource.remote;

import com.elrevio.datasource.DataObject;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.models.parsers.XmlDocument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Node;

/**
 * The rows of a secondary table: its path evaluated against the node of the primary table's
 * current row (or the whole document for paths starting with "/"). They are picked again
 * whenever the primary cursor moves to another row or the primary fetches again; filters
 * are applied to the rows.
 */
public class RemoteSecondaryQueryMgr extends QueryMgr {
	private Node mBoundNode;
	private int mBoundGeneration = -1;

	public RemoteSecondaryQueryMgr(RemoteSecondaryTable table) {
		super(table);
	}

	private RemoteSecondaryTable getSecondaryTable() {
		return (RemoteSecondaryTable) table;
	}

	public RemoteQueryMgr getPrimaryQueryMgr() {
		QueryMgr queryMgr = getDataSource().getQueryMgrWithTableName(getSecondaryTable().getPrimaryTableName());
		return queryMgr instanceof RemoteQueryMgr ? (RemoteQueryMgr) queryMgr : null;
	}

	@Override
	public synchronized QueryResults getCurrentQueryResults() {
		RemoteQueryMgr primary = getPrimaryQueryMgr();
		if (primary == null)
			return null;
		QueryResults primaryResults = primary.getCurrentQueryResults();
		if (primaryResults == null)
			return null;
		Node node = primary.getNodeAtIndex(primaryResults.getCursorIndex());
		int generation = primary.getGeneration();
		if (currentResults == null || dirty || node != mBoundNode || generation != mBoundGeneration) {
			if (node != mBoundNode)
				resetCursor = true;
			String path = getSecondaryTable().getRowPath();
			List nodes = null;
			if (path.startsWith("/")) {
				XmlDocument document = primary.getDocument();
				nodes = document != null ? document.getNodesForXPath(path) : null;
			} else if (node != null) {
				try {
					nodes = node.selectNodes(path);
				} catch (Exception e) {
					nodes = null;
				}
			}
			ArrayList<DataObject> rows = new ArrayList<DataObject>();
			if (nodes != null) {
				for (Object o : nodes) {
					if (o instanceof Node) {
						HashMap<String, String> row = RemotePrimaryTable.readRow((Node) o, table.getFields());
						if (filters.isEmpty() || matchesFilters(row, filters))
							rows.add(new DataObject(row));
					}
				}
			}
			mBoundNode = node;
			mBoundGeneration = generation;
			installResults(rows);
		}
		return currentResults;
	}

	/** Refreshes the primary table, whose new rows this table then follows. */
	public void refresh(boolean immediately) {
		setDirty();
		RemoteQueryMgr primary = getPrimaryQueryMgr();
		if (primary != null)
			primary.refresh(immediately);
	}

	@Override
	public void refresh() {
		refresh(true);
	}
}
