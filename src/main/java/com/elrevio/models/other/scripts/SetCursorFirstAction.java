/*
 * Moves the cursor of the feed named by the 'feed' attribute to the first row. The feed path is
 * looked up in AppResource, and when no query manager or no current results exist the call does
 * nothing; exec returns true either way.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.models.other.DataSourcePath;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SetCursorFirstAction extends ESAction {
    private static final String DB_GOTO_FIRST = "db_goto_first";

    @Override
    public String getType() {
        return DB_GOTO_FIRST;
    }

    @Override
    public boolean exec(Context context, View view) {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
        if (queryMgr != null) {
            QueryResults queryResults = queryMgr.getCurrentQueryResults();
            if (queryResults != null) {
                queryResults.setCursorIndex(0);
            }
        }
        return true;
    }

    private DataSourcePath getFeed() {
        // Uses the raw attributesMap value rather than expandKey.
        return new DataSourcePath(attributesMap.get("feed"));
    }
}
