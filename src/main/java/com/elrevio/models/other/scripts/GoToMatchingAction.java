/*
 * Registers the "db_goto_matching" action. It scans a feed's current query results for the first
 * row whose "field" column equals the "search_value" attribute, then moves the results cursor to
 * that row. It writes "true" or "false" to the dictionary variable named by "key" when one is
 * configured. A missing search value, query manager or result set falls through to "false", and
 * the action always returns true.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.DataObject;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.managers.DictMgr;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class GoToMatchingAction extends ESAction {

    private static final String DB_GOTO_MATCHING = "db_goto_matching";

    @Override
    public String getType() {
        return DB_GOTO_MATCHING;
    }

    @Override
    public boolean exec(Context context, View view) {
        // #Step 1: Get parameters from YAML configuration
        // #Step 2: If valid parameters, then attempt to parse query results looking for matching value
        //          and update Query Result's cursor appropriately
        // #Step 3: If we found a match, set result variable 'true' otherwise set 'false'

        String column = getColumn();
        String filterValue = getFilterValue();
        String matchingRecordFoundVarKey = getMatchingRecordFoundVarKey();

        // A null search value skips the scan entirely, while an empty string is still compared.
        if (filterValue != null) {
            QueryMgr queryMgr = AppResource.getQueryMgrWithDataSourcePath(getFeed());

            if (queryMgr != null) {
                QueryResults queryResults = queryMgr.getCurrentQueryResults();

                if (queryResults != null) {
                    int results = queryResults.getCount();

                    // This is a linear scan from index 0 where the first exact, case-sensitive
                    // match wins; for example, values "a", "b", "b" searched for "b" put the
                    // cursor at index 1.
                    for (int i = 0; i < results; i++) {
                        DataObject row = queryResults.getRowAtIndex(i);

                        // Null rows and null column values are skipped rather than compared.
                        if (row != null) {
                            String value = row.getObjectForKey(column);

                            if ((value != null) && value.equals(filterValue)) {
                                queryResults.setCursorIndex(i);

                                if (!TextUtils.isEmpty(matchingRecordFoundVarKey))
                                    DictMgr.getInstance().setDictValue(matchingRecordFoundVarKey, "true");
                                // Returning here skips the "false" write below.
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // Reached when nothing matched or any lookup returned null; this overwrites any earlier
        // "true" in the variable.
        if (!TextUtils.isEmpty(matchingRecordFoundVarKey))
            DictMgr.getInstance().setDictValue(matchingRecordFoundVarKey, "false");

        return true;
    }

    private DataSourcePath getFeed() {
        // Passes an empty string rather than null to DataSourcePath when "feed" is absent.
        return new DataSourcePath(Util.blankIfNull(expandKey("feed")));
    }

    private String getColumn() {
        String path = expandKey("field");
        // An empty or missing field gives a null column, which is passed unchanged to
        // getObjectForKey.
        return TextUtils.isEmpty(path)? null : new DataSourcePath(path).getColumn();
    }

    private String getFilterValue() {
        return expandKey("search_value");
    }

    private String getMatchingRecordFoundVarKey() {
        return expandKey("key");
    }
}
