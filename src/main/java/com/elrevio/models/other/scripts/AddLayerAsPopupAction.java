/*
 * Action of type layer_add_modal that builds the layer named by the view key and shows it as a
 * popup anchored to the tapped view. The popup's width comes from getWidth and its height wraps
 * the content. The context is cast to AppViewControllerActivity, so any other activity type
 * throws.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AddLayerAsPopupAction extends ESAction {
	private static final String TAG = AddLayerAsPopupAction.class.getSimpleName();
	private static final String LAYER_ADD_AS_POPUP = "layer_add_modal";
	
	@Override
	public String getType() {
		return LAYER_ADD_AS_POPUP;
	}
	
	@Override
	public boolean exec(Activity context, View v) {
		// No transition
		String viewId = getViewId();
		if (viewId == null) {
			LogMgr.warn(TAG, String.format("Popup Layer Id is not set: %s", viewId));
		}
		
		// A null view id is logged above and skips the popup; true is returned in both cases.
		if (viewId != null) {
			View view = ((AppViewControllerActivity) context).getLayerLayout(null, viewId, false);
			view.setLayoutParams(new ViewGroup.LayoutParams(getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
			((AppViewControllerActivity) context).showPopup(v, view, false);
		} else {
			LogMgr.debug(TAG, "No View to Anchor Popup to");
		}
		return true;
	}

    private String getViewId() {
        return expandKey("view");
    }
	
	public int getWidth() {
		int width = Util.getWidth(expandKey("width"));
		if (width == 0) {
			// A width of 0 from the width key falls back to AppResource's getScaledDimension of
			// 160.
			width = AppResource.getInstance().getScaledDimension(160);
		}			
		return width;
	}
}
