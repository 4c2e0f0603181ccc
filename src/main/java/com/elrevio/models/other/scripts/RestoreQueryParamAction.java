/*
 * Restores the saved query state of the local query manager for the feed path given in the feed
 * attribute. When no local manager exists for that path nothing is restored, and exec reports
 * success either way.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.local.LocalQueryMgr;
import com.elrevio.models.other.DataSourcePath;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RestoreQueryParamAction extends ESAction {

    private static final String DB_RESTORE = "db_restore";

    @Override
    public String getType() {
        return DB_RESTORE;
    }

    @Override
    public boolean exec(Activity context, View v) {
        LocalQueryMgr localQueryMgr = AppResource.getLocalQueryMgrWithDataSourcePath(getFeed());
        if (localQueryMgr != null) {
            localQueryMgr.restoreQueryState();
        }
        return true;
    }

    private DataSourcePath getFeed() {
        // Reads the raw attribute from attributesMap instead of going through expandKey, so the
        // feed value is used as stored.
        return new DataSourcePath(attributesMap.get("feed"));
    }
}
