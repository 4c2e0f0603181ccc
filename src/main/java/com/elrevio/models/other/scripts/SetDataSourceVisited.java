package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.models.other.DataSourcePath;

// Marks the current item of the feed as visited.
@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SetDataSourceVisited extends ESAction {
    private static final String DB_VISITED = "db_visited";

    @Override
    public String getType() {
        return DB_VISITED;
    }

    /**
     * The feed path is read raw, without key expansion. The row marked is whichever index the
     * current results' cursor points to.
     */
    @Override
    public boolean exec(Context context, View view) {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
        // A feed whose rows have not arrived yet has no current item to mark.
        QueryResults queryResults = queryMgr != null ? queryMgr.getCurrentQueryResults() : null;
        if (queryResults != null) {
            queryMgr.setVisitedColor(queryResults.getCursorIndex(), -2);
        }
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(attributesMap.get("feed"));
    }
}
