/*
 * Sets the sort column and direction of the local query manager for the 'feed' attribute. Feed and
 * field are both built as DataSourcePath values from the raw attributes, while desc_sort is
 * expanded and read as a boolean. A feed without a local query manager is ignored.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.local.LocalQueryMgr;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SetSortFieldAction extends ESAction {
    private static final String DB_SORT = "db_sort";

    @Override
    public String getType() {
        return DB_SORT;
    }

    @Override
    public boolean exec(Context context, View view) {
        LocalQueryMgr queryMgr = AppResource.getLocalQueryMgrWithDataSourcePath(getFeed());
        if (queryMgr != null) {
            queryMgr.setSortField(getField(), isDescending());
        }
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(attributesMap.get("feed"));
    }

    private DataSourcePath getField() {
        // The field is passed as a full DataSourcePath built from the raw attribute, not as a bare
        // column name.
        return new DataSourcePath(attributesMap.get("field"));
    }

    private boolean isDescending() {
        // The only expanded attribute here; a missing value falls to whatever Util.getBool returns
        // for null.
        return Util.getBool((expandKey("desc_sort")));
    }
}
