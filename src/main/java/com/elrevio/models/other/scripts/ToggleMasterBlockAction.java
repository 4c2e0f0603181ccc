/*
 * Toggles the master pane of a master-detail block that is on the current screen, found through
 * the "block" attribute. Any other block type, or a block with no controller on screen, leaves
 * everything unchanged, and the method returns true either way.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.controllers.blocks.MasterDetailController;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.blocks.MasterDetailBlock;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class ToggleMasterBlockAction extends ESAction
{
    private static final String MASTER_DETAIL = "toggle_master_block_visibility";

    @Override
    public String getType()
    {
        return ToggleMasterBlockAction.MASTER_DETAIL;
    }

    @Override
    public boolean exec(Activity context, View view)
    {
        Block block = getBlock();
        if (block instanceof MasterDetailBlock)
        {
            // The controller is looked up in the current activity by the block's own id, so only a
            // master-detail block that is on this screen gets toggled.
            MasterDetailController controller = (MasterDetailController) ((AppViewControllerActivity)context).getControllerForBlock(block.getBlockID());
            if (controller != null)
                controller.toggleMaster();
        }
        return true;
    }

    private Block getBlock()
    {
        return AppResource.getInstance().getBlockWithID( expandKey("block") );
    }

}
