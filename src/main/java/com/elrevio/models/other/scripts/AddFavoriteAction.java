/*
 * Saves the current row of a feed's query results as a Favorite. exec resolves the query manager
 * for the feed path, takes its current results and current row, and reads the row's value under
 * the manager's getPuk key. It creates and saves a Favorite only when getByExample finds none for
 * that path and key. Rows with an empty key are skipped but still count as success.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.DataObject;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.datasource.remote.RemoteQueryMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.models.other.Favorite;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AddFavoriteAction extends ESAction {
	private static final String CLASS = AddFavoriteAction.class.getSimpleName();
	
	private static final String FAVE_ADD = "fave_add";
	
	@Override
	public String getType() {
		return FAVE_ADD;
	}

	@Override
	public boolean exec(Activity context, View v) {
		// No transition
		boolean retVal = false;
		DataSourcePath dsPath = getFeed();		
		QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(dsPath);
		// Returns false after logging when there is no manager, no results or no current row;
		// these are the only paths that return false.
		if (queryMgr == null) {
			LogMgr.warn(CLASS, "Query Mgr is null for " + dsPath.getDescription());
		} else {
			QueryResults queryResults = queryMgr.getCurrentQueryResults();
			if (queryResults == null) {
				LogMgr.error(CLASS, "Datasource Results for Adding to Favorites is empty");
			} else {
				DataObject dataObject = queryResults.getCurrentRow();
				if (dataObject == null) {
					LogMgr.error(CLASS, "Datasource Results for Adding to Favorites is empty");
				} else {
					String puk = dataObject.getObjectForKey(queryMgr.getPuk());
					if (TextUtils.isEmpty(puk)) {
						// Not all query mgrs have puks, that's ok
						retVal = true;
					} else {
						Favorite favorite = new Favorite(dsPath, puk, null);
						Object currentFavorite = favorite.getByExample();
						// When getByExample returns anything, nothing is saved, yet the method
						// still returns true.
						if (currentFavorite == null) {
							favorite.setDataObjectDict(dataObject.getDataObjectMap());
							// Remote managers also store their URL and the expanded feed key as
							// the favorite's data source path.
							if (queryMgr instanceof RemoteQueryMgr) {
								favorite.setDataSourceURL(((RemoteQueryMgr) queryMgr).getURL());

                                favorite.setDataSourcePath(expandKey("feed"));
							}
							favorite.saveAndIncrement();
						}
						retVal = true;
					}
				}
			}
		}
		return retVal;
	}

    private DataSourcePath getFeed() {
        return new DataSourcePath(expandKey("feed"));
    }
}
