/*
 * Refreshes the query manager registered for the feed path named in the feed attribute. Remote and
 * secondary remote managers receive the immediate flag, and local managers receive the
 * load_synchronously flag. Any other manager gets the no-argument refresh. When no manager matches
 * the path nothing happens, and exec reports success in every case.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.local.LocalQueryMgr;
import com.elrevio.datasource.remote.RemoteQueryMgr;
import com.elrevio.datasource.remote.RemoteSecondaryQueryMgr;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RefreshDataSourceAction extends ESAction {

    private static final String DB_REFRESH = "db_refresh";

    @Override
    public String getType() {
        return DB_REFRESH;
    }

    @Override
    public boolean exec(Context context, View v) {
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());
        if (queryMgr != null) {
            // The subclass checks come before the plain refresh call so that each known manager
            // type gets its overload that takes a flag.
            if (queryMgr instanceof RemoteQueryMgr) {
                ((RemoteQueryMgr) queryMgr).refresh(refreshImmediately());
            } else if (queryMgr instanceof RemoteSecondaryQueryMgr) {
                ((RemoteSecondaryQueryMgr) queryMgr).refresh(refreshImmediately());
            } else if (queryMgr instanceof LocalQueryMgr) {
                ((LocalQueryMgr) queryMgr).refresh(loadSynchronously());
            } else {
                queryMgr.refresh();
            }
        }
        return true;
    }

    private DataSourcePath getFeed() {
        // A missing feed attribute becomes an empty path string rather than null.
        return new DataSourcePath(Util.blankIfNull(expandKey("feed")));
    }

    private boolean refreshImmediately() {
        return Util.getBool(expandKey("immediate"));
    }

    private boolean loadSynchronously() {
        return Util.getBool(expandKey("load_synchronously"));
    }
}
