/*
 * Registers the "sqlite_execute" action, which runs one SQL statement against the local data
 * source named by the expanded "local_data_source" attribute. Validation messages, SQLite error
 * messages or "success" are written to an optional dictionary variable named by "result_variable".
 * A successful run also marks one query manager dirty. A path that resolves to a non-local data
 * source writes nothing, and the action always returns true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.datasource.DataSource;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.local.LocalDataSource;
import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.DataSourcePath;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class ExecuteSQLAction extends ESAction {

    private static final String TAG = ExecuteSQLAction.class.getSimpleName();

    protected static final String EXECUTE_SQLITE = "sqlite_execute";

    @Override
    public String getType() {
        return EXECUTE_SQLITE;
    }

    @Override
    public boolean exec(Activity context, View view) {
        String dsPath = getDatasource();

        // The checks run in order, data source path first and then SQL text; the first empty one
        // is logged and saved as the result, and no SQL runs.
        if (TextUtils.isEmpty(dsPath)) {
            LogMgr.error(TAG, "Missing or invalid datasource.");
            saveResultValue("Missing or invalid datasource.");
        }
        else {
            String sql = getSqlStatement();

            if (TextUtils.isEmpty(sql)) {
                LogMgr.error(TAG, "Missing SQL statement");
                saveResultValue("Missing SQL statement");
            }
            else {
                DataSource ds = AppResource.getDataSourceWithDataSourcePath(new DataSourcePath(dsPath));

                // Only local data sources are handled; any other source, or a null lookup, skips
                // execution and writes no result value.
                if (ds instanceof LocalDataSource) {
                    boolean success = false;
                    String result = "success";
                    LocalDataSource lds = (LocalDataSource) ds;

                    try {
                        LogMgr.info(TAG, String.format("SQL statement: [%s]", sql));
                        lds.getDatabase().executeSQLite(sql);
                        success = true;
                    }
                    catch (SQLiteException e) {
                        result = e.getMessage();
                        LogMgr.error(TAG, result);
                    }

                    // Mark first associated feed dirty
                    if (success) {
                        // Takes the first table name in the iteration order of
                        // getPrimaryTableNames and marks only that table's query manager dirty.
                        QueryMgr qm = lds.getQueryMgrWithTableName(lds.getPrimaryTableNames().iterator().next());
                        qm.setDirty();
                    }

                    saveResultValue(result);
                }
            }
        }
        return true;
    }

    private void saveResultValue(String result) {
        String resultVariable = getResultVariableName();

        // With no result variable configured, outcomes are only logged.
        if (!TextUtils.isEmpty(resultVariable))
            DictMgr.getInstance().setDictValue(resultVariable, result);
    }

    private String getDatasource() {
        return expandKey("local_data_source");
    }

    private String getSqlStatement() {
        return expandKey("sql_statement");
    }

    private String getResultVariableName() {
        return expandKey("result_variable");
    }
}
