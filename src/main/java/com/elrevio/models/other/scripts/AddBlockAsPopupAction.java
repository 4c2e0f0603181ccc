/*
 * Action of type block_add_modal that shows a block as a popup anchored to the tapped view. exec
 * reads the block id, looks up the Block and its BlockViewController, and sizes the controller's
 * view from getWidth and the block height. It then passes the view to showPopup on the context,
 * which is cast to AppViewControllerActivity.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AddBlockAsPopupAction extends ESAction {
	private static final String TAG = AddBlockAsPopupAction.class.getSimpleName();
	private static final String BLOCK_ADD_AS_POPUP = "block_add_modal";
	
	@Override
	public String getType() {
		return BLOCK_ADD_AS_POPUP;
	}
	
	@Override
	public boolean exec(Activity context, View v) {
		// No transition
		String blockId = getBlockId();
		// A missing id is only logged here; the lookup below still runs, and the null check after
		// it skips the popup.
		if (blockId == null) {
			LogMgr.warn(TAG, String.format("Popup Block Id is not set: %s", blockId));
		}
		
		Block block = AppResource.getInstance().getBlockWithID(getBlockId());		
		BlockViewController controller = BlockViewController.getControllerWithBlock(block);
		
		if (blockId != null && controller != null) {		
			View view = controller.getView((AppViewControllerActivity) context);
			// A block height of 0 means no fixed height, so the view wraps its content.
			int height = block.getHeight() != 0 ? block.getHeight() : ViewGroup.LayoutParams.WRAP_CONTENT;
			view.setLayoutParams(new ViewGroup.LayoutParams(getWidth(), height));
			
			((AppViewControllerActivity) context).showPopup(v, view, false);
		} else {
			LogMgr.debug(TAG, "No View to Anchor Popup to");
		}
		// Returns true even when no popup was shown.
		return true;
	}

	private String getBlockId() {
		return expandKey("block");
	}
	
	public int getWidth() {
		int width = Util.getWidth(expandKey("width"));
		// A width of 0 from the width key falls back to a third of the app width, e.g. 1080 gives
		// 360.
		if (width == 0) {
			width = AppResource.getWidth() / 3;
		}			
		return width;
	}	

}
