/*
 * Moves the cursor of the 'feed' attribute's current query results to the last row, doing nothing
 * when the manager or results are missing or the results are empty.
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
public class SetCursorLastAction extends ESAction {
    private static final String DB_GOTO_LAST = "db_goto_last";

    @Override
    public String getType() {
        return DB_GOTO_LAST;
    }

    @Override
    public boolean exec(Context context, View view) {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
        QueryResults queryResults = queryMgr != null ? queryMgr.getCurrentQueryResults() : null;
        // The count check skips empty results, where count - 1 would be -1; with 5 rows the cursor
        // is set to index 4.
        if (queryResults != null && queryResults.getCount() != 0) {
            queryResults.setCursorIndex(queryResults.getCount() - 1);
        }
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(attributesMap.get("feed"));
    }
}
