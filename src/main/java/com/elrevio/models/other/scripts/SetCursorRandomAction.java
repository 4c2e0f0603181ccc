/*
 * Moves the feed's cursor to a random row of its current results, which can be the row it is
 * already on.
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

import java.util.Random;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SetCursorRandomAction extends ESAction {
    private static final String DB_GOTO_RANDOM = "db_goto_random";

    @Override
    public String getType() {
        return DB_GOTO_RANDOM;
    }

    @Override
    public boolean exec(Context context, View view) {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
        QueryResults queryResults = queryMgr != null ? queryMgr.getCurrentQueryResults() : null;
        if (queryResults != null && queryResults.getCount() != 0) {
            // nextInt(count) returns 0 to count - 1, which is always a valid index, and it throws
            // for 0, which the count check above prevents. A new Random is created on each call.
            queryResults.setCursorIndex(new Random().nextInt(queryResults.getCount()));
        }
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(attributesMap.get("feed"));
    }
}
