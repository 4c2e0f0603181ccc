/*
 * Runs as a script that finds the reveal block named by the "reveal_layout" key, then asks that
 * block's controller on the current screen to shift its top block. The shift amount comes from the
 * "amt" key and is screen scaled.
 */
package com.es.customlayouts.reveal;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.scripts.Script;
import com.elrevio.util.Util;

public class RevealMoveScript extends Script {
	
	@Override
	public boolean exec(Activity context, View anchorView) {

		Block blockToExecOn = getBlock();
		// The instanceof check keeps the controller cast valid; any other block type is ignored.
		if (blockToExecOn instanceof RevealBlock) {
			// The context must be an AppViewControllerActivity for this cast to succeed, and a
			// block that is not on screen yields null.
			RevealController control = (RevealController)((AppViewControllerActivity)context).getControllerForBlock(blockToExecOn.getBlockID());
			if(control!=null) {
				// An amount of 0 toggles the top block between its open and closed positions
				// instead of moving it by a fixed distance.
				control.translateX(getTranslateAmount());
			}
		}

		// The script reports true whether or not anything moved.
		return true;
	}
	
	private Block getBlock() {
		return AppResource.getInstance().getBlockWithID(this.expandKey("reveal_layout"));
	}
	
	private int getTranslateAmount() {
		return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(this.expandKey("amt")));
	}	
}
