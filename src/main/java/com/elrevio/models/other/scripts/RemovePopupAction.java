/*
 * Dismisses the popup shown by the calling screen and always reports success. An
 * AppViewControllerActivity dismisses its own popup, and any other activity is cast to Settings.
 * The action is therefore only meant to run from one of those two types.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.Settings;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RemovePopupAction extends ESAction {

    private static final String MODAL_REMOVE = "block_remove_modal";

    @Override
    public String getType() {
        return MODAL_REMOVE;
    }

    @Override
    public boolean exec(Activity context, View v) {
        if (context instanceof AppViewControllerActivity) {
            ((AppViewControllerActivity) context).dismissPopup();
        } else {
            ((Settings) context).dismissPopup();
        }
        return true;
    }
}
