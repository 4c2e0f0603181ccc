/*
 * Replays the back event on the calling AppViewControllerActivity when that activity declares a
 * handler for "back". Other contexts, null included, are ignored, and exec always reports success.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RunBackEventAction extends ESAction {

    private static final String RUN_BACK_EVENT = "back_event_run";

    @Override
    public String getType() {
        return RUN_BACK_EVENT;
    }

    @Override
    public boolean exec(Activity context, View v) {
        if (context != null && context instanceof AppViewControllerActivity) {
            AppViewControllerActivity activity = (AppViewControllerActivity) context;
            if (activity.handlesESViewEvent("back")) {
                // The back block is cleared before the event is dispatched, so the back handler
                // runs with no back block set.
                activity.setBackBlock(null);
                activity.handleESViewEvent("back");
            }
        }
        return true;
    }
}
