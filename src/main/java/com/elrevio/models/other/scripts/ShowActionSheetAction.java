/*
 * Looks up the block named by the "block" attribute and shows it as a popup: an action sheet block
 * through ActionSheetController, a dialog block through DialogController. Any other block type is
 * ignored, and exec returns true in every case.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.controllers.other.ActionSheetController;
import com.elrevio.controllers.other.DialogController;
import com.elrevio.models.blocks.ActionSheetBlock;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.blocks.DialogBlock;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class ShowActionSheetAction extends ESAction
{
    private static final String ACTION_SHEET = "action_sheet";

    @Override
    public String getType()
    {
        return ShowActionSheetAction.ACTION_SHEET;
    }

    @Override
    public boolean exec(Activity context, View view)
    {
        Block block = getBlock();
        // Exact class comparison, not instanceof, so a subclass of ActionSheetBlock or DialogBlock
        // matches neither branch.
        if (block.getClass().equals(ActionSheetBlock.class))
        {
            ActionSheetController actionSheetController = new ActionSheetController((ActionSheetBlock)block);
            // The sheet is anchored to the tapped view only on API 11 or later and only when a
            // view was passed; otherwise it is shown unanchored.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && view != null)
                actionSheetController.showActionSheetAnchor(context, view);
            else
                actionSheetController.showActionSheet(context);
        }
        else if (block.getClass().equals(DialogBlock.class))
        {
            DialogController dialogController = new DialogController((DialogBlock)block);
            dialogController.showDialog(context);
        }
        return true;
    }

    private Block getBlock()
    {
        return AppResource.getInstance().getBlockWithID((expandKey("block")));
    }
}
