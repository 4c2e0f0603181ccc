/*
 * Runs a named custom event script. The script attribute becomes a lookup name: its first letter
 * is capitalized, the rest is lowercased, and "custom" is added in front. The scripts found under
 * that name in ESEventScripts are passed to EventHandler.runScripts with the calling activity and
 * view. When none are found an error is logged instead, and exec reports success either way.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.EventHandler;

import java.util.List;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RunAfterAction extends ESAction {

    private static final String RUN_AFTER_SCRIPT = "script_run_after";
    private static final String TAG = RunAfterAction.class.getSimpleName();

    @Override
    public String getType() {
        return RUN_AFTER_SCRIPT;
    }

    @Override
    public boolean exec(Activity context, View v) {
        List<Script> customScripts = getScripts();
        if (customScripts != null) {
            LogMgr.debug(TAG, getCustomScript());
            EventHandler.runScripts(context, customScripts, v);
        } else {
            LogMgr.error(TAG, "CUSTOM SCRIPT DOES NOT EXIST: " + context);
        }

        return true;
    }

    public List<Script> getScripts() {
        final String customScriptName = getCustomScript();
        // TextUtils.isEmpty covers both null and "", so an absent script attribute returns null
        // without building a name.
        if (!TextUtils.isEmpty(customScriptName)) {
            // Capitalize the first letter and lowercase the rest.
            StringBuilder capitalizedName = new StringBuilder(customScriptName.substring(0, 1).toUpperCase())
                    .append(customScriptName.substring(1, customScriptName.length()).toLowerCase());
            try {
                // For example, a script value of "checkOUT" becomes "customCheckout".
                String scriptName = "custom" + capitalizedName.toString();
                return ESEventScripts.getEventScript(scriptName);
            } catch (Exception e) {
                LogMgr.error(TAG, "CUSTOM SCRIPT ERROR: " + e.getLocalizedMessage());
            }
        }
        return null;
    }

    private String getCustomScript() {
        return expandKey("script");
    }
}
