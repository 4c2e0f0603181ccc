package com.elrevio.datasource.remote;

import android.text.TextUtils;

import com.elrevio.datasource.PrimaryTable;
import com.elrevio.datasource.QueryMgr;

import java.util.HashMap;

/**
 * A table (type="secondary") whose rows live inside the current row of a primary table of the
 * same remote data source: its "path" is evaluated against that row's node (or against the
 * whole document when it starts with "/"). Attribute primaryTable names the primary table
 * (default: the data source's first).
 */
public class RemoteSecondaryTable extends PrimaryTable {

	public RemoteSecondaryTable(HashMap<String, String> attributes) {
		super(attributes);
	}

	@Override
	protected QueryMgr createQueryMgr() {
		return new RemoteSecondaryQueryMgr(this);
	}

	public String getRowPath() {
		String path = getAttribute("path");
		return TextUtils.isEmpty(path) ? "*" : path;
	}

	public String getPrimaryTableName() {
		return getAttribute("primaryTable");
	}
}
