package com.elrevio.datasource.local;

import com.elrevio.datasource.PrimaryTable;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.util.Util;

import java.util.HashMap;

/**
 * A table of a local data source: the SQLite table of the same name. Optional attributes
 * sortField and desc_sort give the initial sort.
 */
public class LocalPrimaryTable extends PrimaryTable {

	public LocalPrimaryTable(HashMap<String, String> attributes) {
		super(attributes);
	}

	@Override
	protected QueryMgr createQueryMgr() {
		return new LocalQueryMgr(this);
	}

	public String getSortField() {
		return getAttribute("sortField");
	}

	public boolean isSortDescending() {
		return Util.getBool(getAttribute("desc_sort"));
	}
}
