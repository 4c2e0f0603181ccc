/*
 * Writes the expanded 'value' attribute into the column named by 'field', in the table that 'feed'
 * points to. It keeps only the database and table from the feed path, builds a new path with the
 * field as its column, and passes that path to the data source that AppResource returns for it.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.DataSource;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SetExtraFieldAction extends ESAction {
    private static final String DB_SET_EXTRA = "db_extra";

    @Override
    public String getType() {
        return DB_SET_EXTRA;
    }

    @Override
    public boolean exec(Context context, View view) {
        DataSourcePath feed = getFeed();
        // Any column in the feed path is discarded: a feed with database D and table T, combined
        // with field 'score', targets D, T, score.
        DataSourcePath path = new DataSourcePath(feed.getDatabase(), feed.getTable(), getField());
        DataSource dataSource = AppResource.getDataSourceWithDataSourcePath(path);
        // The data source is used without a null check, so the built path must resolve to one.
        dataSource.setValue(getValue(), path);
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(Util.blankIfNull(expandKey("feed")));
    }

    private String getField() {
        return Util.blankIfNull(expandKey("field"));
    }

    private String getValue() {
        // A missing value becomes an empty string, so the field is written as blank rather than
        // skipped.
        return Util.blankIfNull(expandKey("value"));
    }
}
