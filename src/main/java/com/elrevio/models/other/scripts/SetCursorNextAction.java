/*
 * Advances the feed's cursor by one row and wraps from the last row back to the first. Missing
 * managers, missing results and empty results are ignored.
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
public class SetCursorNextAction extends ESAction {
    private static final String DB_GOTO_NEXT = "db_goto_next";

    @Override
    public String getType() {
        return DB_GOTO_NEXT;
    }

    @Override
    public boolean exec(Context context, View view) {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
        QueryResults queryResults = queryMgr != null ? queryMgr.getCurrentQueryResults() : null;
        if (queryResults != null && queryResults.getCount() != 0) {
            // The modulo wraps the index: with 4 rows, index 3 becomes (3 + 1) % 4 = 0. The count
            // check above keeps the divisor from being zero.
            queryResults.setCursorIndex((queryResults.getCursorIndex() + 1) % queryResults.getCount());
        }
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(attributesMap.get("feed"));
    }
}
