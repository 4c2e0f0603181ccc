/*
 * Steps the feed's cursor back one row and wraps from the first row to the last. A missing
 * manager, missing results or zero rows leave the cursor where it is, and exec still returns true.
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
public class SetCursorPreviousAction extends ESAction {
    private static final String DB_GOTO_PREVIOUS = "db_goto_previous";

    @Override
    public String getType() {
        return DB_GOTO_PREVIOUS;
    }

    @Override
    public boolean exec(Context context, View view) {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
        int currentItemIndex;
        if (queryMgr != null) {
            QueryResults queryResults = queryMgr.getCurrentQueryResults();
            if (queryResults != null) {
                int count = queryResults.getCount();
                if (count != 0 && queryResults != null) {
                    currentItemIndex = queryResults.getCursorIndex();
                    // wrap around to the last item when at the start
                    if (currentItemIndex == 0) {
                        // With 6 rows, index 0 moves to 5, while from index 3 the else branch
                        // moves the cursor to 2.
                        queryResults.setCursorIndex(count - 1);
                    } else {
                        queryResults.setCursorIndex(queryResults.getCursorIndex() - 1);
                    }
                }
            }
        }
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(attributesMap.get("feed"));
    }
}
