/*
 * Stores a key/value pair as a state variable on a feed's current query results or, when no feed
 * is given, in the global DictMgr dictionary. The key is expanded and becomes blank when missing,
 * while the value is passed on exactly as expandKey returns it, possibly null. When a feed is
 * given but has no query results, nothing is stored and a warning naming the path's database,
 * table and column is logged.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class SetValueForKeyAction extends ESAction {
    private static final String DICT_ADD = "dict_add";
    private static final String TAG = SetValueForKeyAction.class.getSimpleName();

    @Override
    public String getType() {
        return DICT_ADD;
    }

    private String getKey() {
        return Util.blankIfNull(expandKey("key"));
    }

    private String getValue() {
        return expandKey("value"); // returns null if no value set.
    }

    private DataSourcePath getFeed() {
        String feed = attributesMap.get("feed");
        // TextUtils.isEmpty treats null and "" the same, and the resulting null is what makes exec
        // choose the dictionary branch.
        return TextUtils.isEmpty(feed) ? null: new DataSourcePath(feed);
    }

    @Override
    public boolean exec(Context context, View view) {
        DataSourcePath dsp = getFeed();
        if (dsp != null) {
            QueryMgr qm = AppResource.getQueryMgrWithDataSourcePath(dsp);
            QueryResults qr = qm != null ? qm.getCurrentQueryResults() : null;
            if (qr != null) {
                // The pair is scoped to this result set only; the global dictionary is not touched
                // in this branch.
                qr.setStateVariable(getKey(), getValue());
            } else {
                // This warning is the only sign that the value was dropped, because exec still
                // returns true.
                LogMgr.warn(TAG, String.format("Attempt to set var on data source with no query results: %s %s %s", dsp.getDatabase(), dsp.getTable(), dsp.getColumn()));
            }
        } else {
            // No feed given: store the value in the global dictionary
            DictMgr.getInstance().setDictValue(getKey(), getValue());
        }
        // Returns true whichever branch ran, including when the value was dropped.
        return true;
    }
}
