/*
 * Asks the local query manager bound to the feed attribute's data source path to save its query
 * state, doing nothing when no manager is found.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.local.LocalQueryMgr;
import com.elrevio.models.other.DataSourcePath;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SaveQueryParamAction extends ESAction {

	private static final String DB_SAVE = "db_save";

	public String getType() {
		return DB_SAVE;
	}

	/**
	 * Overrides the Context form, so it runs whether or not execIfEnabled receives an Activity,
	 * and it always returns true.
	 */
	@Override
	public boolean exec(Context context, View view) {
		LocalQueryMgr queryMgr = AppResource.getLocalQueryMgrWithDataSourcePath(getFeed());
		if (queryMgr != null) {
			queryMgr.saveQueryState();
		}
		return true;
	}

	private DataSourcePath getFeed() {
		return new DataSourcePath(attributesMap.get("feed"));
	}

}
