/*
 * Sends the calling activity's current view to TrackingMgr for view logging; exec returns true
 * whether or not anything was logged.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.TrackingMgr;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class LogCurrentViewEventAction extends ESAction {

    private static final String LOG_CURRENT_VIEW = "view_log";

    @Override
    public String getType() {
        return LOG_CURRENT_VIEW;
    }

    @Override
    public boolean exec(Activity context, View v) {
        // Activities of any other type are skipped without logging, because getCurrentESView is
        // called through the AppViewControllerActivity cast.
        if (context != null && context instanceof AppViewControllerActivity) {
            TrackingMgr.getInstance().logView(((AppViewControllerActivity)context).getCurrentESView());
        }
        return true;
    }

}
