/*
 * Registers the "execute_javascript" action, which evaluates the expanded "javascript" attribute
 * in a single JSContext shared by every instance. Each run rebinds the global ESLib property to a
 * new JavaScriptCoreAPI built from the current context and view, so scripts reach the latest
 * caller while globals from earlier runs remain.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.other.JavaScriptCoreAPI;

import org.liquidplayer.webkit.javascriptcore.JSContext;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class ExecuteJavascriptAction extends ESAction {

    private static final String TAG = ExecuteJavascriptAction.class.getSimpleName();

    private static final String EXECUTE_JAVASCRIPT = "execute_javascript";

    /**
     * Static, so it is created once when the class loads and then reused by every run and every
     * instance.
     */
    private static final JSContext globalJsContext = new JSContext();

    @Override
    public String getType() {
        return EXECUTE_JAVASCRIPT;
    }

    @Override
    public boolean exec(Context context, View inView) {
        JavaScriptCoreAPI jsApi = new JavaScriptCoreAPI(context, inView, globalJsContext);
        globalJsContext.property("ESLib", jsApi);
        LogMgr.debug(TAG, String.format("Javascript Code:\n[%s]", getJavascriptCode()));
        String javascriptCode = "";
        // Any exception from evaluation is caught and logged along with the code, and true is
        // still returned, so the result never reflects a script failure.
        try {
            javascriptCode = getJavascriptCode();
            globalJsContext.evaluateScript(javascriptCode);
        } catch (Exception e) {
            LogMgr.error(TAG, "Error executing javascript:", e);
            LogMgr.error(TAG, "The code we tried to run was: " + javascriptCode);
        }

        return true;
    }

    private String getJavascriptCode() {
        return expandKey("javascript");
    }

}
