/*
 * Removes every layer from the calling AppViewControllerActivity and always reports success. The
 * context is cast directly, so the action must only run from that activity type.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RemoveAllLayerAction extends ESAction {

    private static final String LAYER_REMOVE_ALL = "layer_remove_all";

    @Override
    public String getType() {
        return LAYER_REMOVE_ALL;
    }

    @Override
    public boolean exec(Activity context, View v) {
        ((AppViewControllerActivity) context).removeAllLayers();
        return true;
    }
}
