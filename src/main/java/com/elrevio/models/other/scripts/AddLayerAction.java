/*
 * Action of type layer_add that asks the hosting AppViewControllerActivity to add the layer named
 * by the view key. It uses the layer_transition key as the transition.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AddLayerAction extends ESAction {
	private static final String LAYER_ADD = "layer_add";
	
	@Override
	public String getType() {
		return LAYER_ADD;
	}
	
	@Override
	public boolean exec(Activity context, View v) {
		// Any other activity type is ignored, and the action returns true either way.
		if (context instanceof AppViewControllerActivity) {
			((AppViewControllerActivity) context).addLayer(getViewId(), getTransition());
		}
		return true;
	}

    private String getViewId() {
        return expandKey("view");
    }

    private String getTransition() {
        return Util.blankIfNull(expandKey("layer_transition"));
    }
	
}
