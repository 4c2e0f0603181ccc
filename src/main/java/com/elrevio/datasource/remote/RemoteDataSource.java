package com.elrevio.datasource.remote;

import com.elrevio.datasource.DataSource;
import com.elrevio.datasource.QueryMgr;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A data source (type="remote") read from an XML or JSON feed at its "url" attribute (an
 * http(s) URL, or a file in the documents folder or assets). Attribute format="json" or "xml"
 * fixes the format; otherwise it is told from the content.
 */
public class RemoteDataSource extends DataSource {
	private final LinkedHashMap<String, RemoteSecondaryTable> secondaryTables = new LinkedHashMap<String, RemoteSecondaryTable>();

	public RemoteDataSource(HashMap<String, String> attributes) {
		super(attributes);
	}

	public String getUrl() {
		return getAttribute("url");
	}

	public String getFormat() {
		return getAttribute("format");
	}

	public void addSecondaryTable(RemoteSecondaryTable table) {
		table.setDataSource(this);
		secondaryTables.put(table.getName(), table);
	}

	/** Primary tables first, then secondary ones. */
	@Override
	public QueryMgr getQueryMgrWithTableName(String tableName) {
		QueryMgr queryMgr = super.getQueryMgrWithTableName(tableName);
		if (queryMgr == null && tableName != null) {
			RemoteSecondaryTable table = secondaryTables.get(tableName);
			if (table != null)
				queryMgr = table.getQueryMgr();
		}
		return queryMgr;
	}
}
