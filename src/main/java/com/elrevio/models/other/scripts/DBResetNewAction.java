/*
 * Registers the "db_reset_new" action. It resolves the expanded "feed" path to a query manager and
 * clears that manager's count of new results for the feed's database and table. A feed with no
 * query manager is skipped, and the action always returns true.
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
public class DBResetNewAction extends ESAction {

    private static final String DB_RESET_NEW = "db_reset_new";

    @Override
    public String getType() {
        return DB_RESET_NEW;
    }

    @Override
    public boolean exec(Context context, View inView) {
        DataSourcePath path = getFeed();
        QueryMgr mgr = AppResource.getQueryMgrWithDataSourcePath(path);

        if (mgr != null) {
            String db = path.getDatabase();

            // A database part made only of digits is taken as a data-source ID and replaced by
            // that source's name, so "12" becomes the name of data source 12 before
            // clearNumNewResults is called.
            if (TextUtils.isDigitsOnly(db))
                db = AppResource.getDataSourceByID(db).getName();

            mgr.clearNumNewResults(db, path.getTable());
        }

        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(expandKey("feed"));
    }
}
