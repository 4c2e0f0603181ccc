/*
 * Action of type db_filter that adds a criterion for one field to the query manager of a feed.
 * Feed and field are read with getAttribute as written, while criteria and replacement go through
 * expandKey. Each DataSourcePath getter builds a new object on every call.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.remote.RemoteQueryMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AddFilterAction extends ESAction {
	private static final String TAG = AddFilterAction.class.getSimpleName();
	
	private static final String DB_FILTER = "db_filter";
	
	@Override
	public String getType() {
		return DB_FILTER;
	}
	
    private DataSourcePath getFeed() {
        return new DataSourcePath(getAttribute("feed"));
    }

    private DataSourcePath getField() {
        return new DataSourcePath(getAttribute("field"));
    }

    private String getCriteria() {
        return expandKey("criteria");
    }

	private boolean isReplacement() {
		return Util.getBool(expandKey("replacement"));
	}
	
	@Override
	public boolean exec(Context context, View v) {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
		if (queryMgr != null) {
			// Filters already on the field are cleared first when replacement is true or the
			// manager is remote; otherwise the new criterion is added next to any existing ones.
			if (isReplacement() || queryMgr instanceof RemoteQueryMgr) {
				queryMgr.clearQueryFiltersForPath(getField());
			}
			queryMgr.addQueryFilterWithPath(getField(), getCriteria());
		} else {
			// A missing manager is only logged, and the action still returns true.
			LogMgr.warn(TAG, String.format("Query Mgr[%s] Should not be empty!", getFeed()));
		}
		return true;
	}
	
	
}
