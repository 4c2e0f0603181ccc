/*
 * Registers the "db_visited_reset" action, which resolves the expanded "feed" path to a query
 * manager and resets its visited state; a feed with no query manager is skipped, and the action
 * always returns true.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.models.other.DataSourcePath;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class DBVisitedResetAction extends ESAction {

    private static final String DB_VISITED_RESET = "db_visited_reset";

    @Override
    public String getType() {
        return DB_VISITED_RESET;
    }

    @Override
    public boolean exec(Context context, View inView) {
        DataSourcePath path = getFeed();
        // The lookup uses the whole path, and a null result means nothing is reset.
        QueryMgr mgr = AppResource.getQueryMgrWithDataSourcePath(path);

        if (mgr != null) {
            String db = path.getDatabase();

            if (TextUtils.isDigitsOnly(db))
                db = AppResource.getDataSourceByID(db).getName();

            // resetVisited takes no arguments, so it acts on the whole query manager found for the
            // feed, not on one table.
            mgr.resetVisited();
        }

        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(expandKey("feed"));
    }
}
