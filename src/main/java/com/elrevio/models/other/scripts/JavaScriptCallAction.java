/*
 * Builds a javascript: URL from a configured function name and up to three arguments and passes it
 * to each controller of the configured block. Controllers are looked up on the current activity
 * from AppResource, not on the passed context. Their runJavaScript(String) method is found and
 * called by reflection, so a controller without that method only produces a logged error. The
 * result is true when no current activity exists and false once the controllers have been visited.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.managers.LogMgr;

import java.lang.reflect.Method;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class JavaScriptCallAction extends ESAction {

    private static final String JAVASCRIPT_CALL = "js_call";

    @Override
    public String getType() {
        return JAVASCRIPT_CALL;
    }

    @SuppressWarnings({
        "rawtypes", "unchecked"
    })
    @Override
    public boolean exec(Activity context, View v) {
        boolean result = true;
        Activity activity = AppResource.getInstance().getCurrentActivity();
        if (activity != null) {
            for (BlockViewController controller : ((AppViewControllerActivity)activity)
                .getControllersForBlock(getBlockId())) {
                Method m;
                try {
                    // getDeclaredMethod looks only at the controller's own class, so a
                    // runJavaScript inherited from a superclass is not found.
                    m = controller.getClass().getDeclaredMethod("runJavaScript", new Class[] {
                        String.class
                    });
                    if (m != null) {
                        Object[] parameters = new Object[1];
                        parameters[0] = getJsCmdFromBlockValues().toString();
                        m.invoke(controller, parameters);
                    }
                } catch (Exception e) {
                    LogMgr.error("Exception finding/running method runJavaScript(...) on object", e.getMessage());
                }
            }
            result = false;
        }
        return result;
    }

    private StringBuilder getJsCmdFromBlockValues() {
        // For example, function show with arg1 'a' and arg2 5 gives javascript:show('a', 5);
        // arguments are inserted exactly as given, with no quoting added.
        StringBuilder javascript = new StringBuilder("javascript:").append(getFunction()).append("(");
        String arg1 = getArg1();
        String arg2 = getArg2();
        String arg3 = getArg3();
        // Arguments are positional: each one is appended only if every earlier one is non-null, so
        // a null arg1 yields an empty call such as javascript:show().
        if (arg1 != null) {
            javascript.append(arg1);
            if (arg2 != null) {
                javascript.append(", ").append(arg2);
                if (arg3 != null) {
                    javascript.append(", ").append(arg3);
                }
            }
        }
        javascript.append(")");
        return javascript;
    }

    private String getFunction() {
        // Read with getAttribute rather than expandKey, unlike the three arguments.
        return getAttribute("function");
    }

    private String getBlockId() {
        return getAttribute("block");
    }

    private String getArg1() {
        return expandKey("arg1");
    }

    private String getArg2() {
        return expandKey("arg2");
    }

    private String getArg3() {
        return expandKey("arg3");
    }

}
