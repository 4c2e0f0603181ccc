/*
 * Removes one layer, identified by the view attribute, from the calling AppViewControllerActivity,
 * using the layer_transition attribute as its transition, and always reports success.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RemoveLayerAction extends ESAction {

    private static final String LAYER_REMOVE = "layer_remove";

    @Override
    public String getType() {
        return LAYER_REMOVE;
    }

    @Override
    public boolean exec(Activity context, View v) {
        ((AppViewControllerActivity) context).removeLayer(getViewId(), getTransition());
        return true;
    }

    private String getViewId() {
        // Passed on exactly as expandKey returns it, with no blank substitution, unlike the
        // transition.
        return expandKey("view");
    }

    private String getTransition() {
        // Blank when absent, so removeLayer never receives a null transition name.
        return Util.blankIfNull(expandKey("layer_transition"));
    }
}
