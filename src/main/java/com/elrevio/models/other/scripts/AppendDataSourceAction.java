/*
 * Action of type db_append that asks the query manager of the feed named by the feed key to fetch
 * more results. It does nothing when no manager is registered for that path and returns true
 * either way.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.models.other.DataSourcePath;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AppendDataSourceAction extends ESAction {
    private static final String DB_APPEND = "db_append";
	@Override
	public String getType() {
		return DB_APPEND;
	}

    @Override
    public boolean exec(Context context, View v) {
        DataSourcePath dataSourcePath = getFeed();
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(dataSourcePath);
        if (queryMgr != null) {
            queryMgr.fetchMoreResults();
        }
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(expandKey("feed"));
    }
}
