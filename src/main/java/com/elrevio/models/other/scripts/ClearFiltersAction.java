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
public class ClearFiltersAction extends ESAction {

    private static final String DB_FILTER_CLEAR = "db_filter_clear";

    @Override
    public String getType() {
        return DB_FILTER_CLEAR;
    }

    /**
     * Reads the raw attribute without expandKey, so "feed" and "field" are not template-expanded.
     */
    private DataSourcePath getFeed() {
        return new DataSourcePath(attributesMap.get("feed"));
    }

    private DataSourcePath getField() {
        return new DataSourcePath(attributesMap.get("field"));
    }

    @Override
    public boolean exec(Context context, View inView) {
        // Get query to manipulate
        QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());

        // Based upon path specified
        DataSourcePath path = getField();
        // A "field" path with no column clears every filter on the feed. Otherwise only filters
        // matching that path are removed. A feed without a query manager has none to clear.
        if (queryMgr == null)
            return true;
        if (TextUtils.isEmpty(path.getColumn()))
            queryMgr.clearQueryFilters();
        else
            queryMgr.clearQueryFiltersForPath(path);

        return true;
    }
}
