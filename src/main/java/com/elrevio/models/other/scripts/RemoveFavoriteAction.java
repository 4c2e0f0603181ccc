/*
 * Deletes favorites for the feed path named in the feed attribute. A remove attribute of exactly
 * "all" clears every favorite for that path. Otherwise one favorite is deleted: the one named by
 * the puk attribute when that is non-empty, or else the puk value of the current row in that
 * feed's query results.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.DataObject;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.models.other.Favorite;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RemoveFavoriteAction extends ESAction {

    private static final String FAVE_REMOVE = "fave_remove";

    @Override
    public String getType() {
        return FAVE_REMOVE;
    }

    @Override
    public boolean exec(Activity context, View v) {
        DataSourcePath path = getFeed();
        // The comparison is case-sensitive, so "All" falls through to the single-favorite branch.
        if (getRemoveType().equals("all")) {
            Favorite.removeAllFavoritesForDataSourcePath(path);
        } else {
            if (getPuk().length() > 0) {
                new Favorite(path, getPuk(), null).deleteForPuk(getPuk());
            } else {
                // Fallback when no puk attribute is given: the query manager names the puk column,
                // and the current row supplies its value. A missing manager, result set, row or
                // value leaves the favorites untouched.
                QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(path);
                if (queryMgr != null) {
                    QueryResults queryResults = queryMgr.getCurrentQueryResults();
                    if (queryResults != null) {
                        DataObject row = queryResults.getCurrentRow();

                        if (row != null) {
                            String puk = row.getObjectForKey(queryMgr.getPuk());
                            if (puk != null) {
                                new Favorite(path, puk, null).deleteForPuk(puk);
                            }
                        }
                    }
                }
            }
        }
        return true;
    }

    private DataSourcePath getFeed() {
        return new DataSourcePath(expandKey("feed"));
    }

    private String getRemoveType() {
        return Util.blankIfNull(expandKey("remove"));
    }

    private String getPuk() {
        // Blank instead of null, so the length check in exec works when the attribute is absent.
        return Util.blankIfNull(expandKey("puk"));
    }
}
