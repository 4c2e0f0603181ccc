/*
 * Asks the calling AppViewControllerActivity to refresh its whole view and always reports success;
 * the context is cast without a check, so it must be that activity type.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RefreshViewAction extends ESAction {

    private static final String VIEW_REFRESH = "view_refresh";

    @Override
    public String getType() {
        return VIEW_REFRESH;
    }

    @Override
    public boolean exec(Activity context, View v) {
        ((AppViewControllerActivity) context).refresh();
        return true;
    }
}
