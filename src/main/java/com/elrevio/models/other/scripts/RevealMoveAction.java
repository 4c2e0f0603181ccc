/*
 * Toggles a reveal block, named by the reveal_layout attribute, in the calling
 * AppViewControllerActivity. exec looks up the block's controller and, when one exists, picks a
 * method by reflection. It calls a public no-argument toggleDrawer if the controller class has
 * one. Otherwise it calls a public translateX(int) with the scaled amt attribute. A controller
 * with neither method is left unchanged, and exec reports success in all cases.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.controllers.blocks.BlockViewController;
import com.elrevio.models.blocks.Block;
import com.elrevio.util.Util;

import java.lang.reflect.Method;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class RevealMoveAction extends ESAction {

    private static final String REVEAL_MOVE = "reveal_move";

    @Override
    public boolean exec(Activity context, View v) {
        Block block = getBlock();
        AppViewControllerActivity appViewControllerActivity = (AppViewControllerActivity) context;
        BlockViewController blockViewController = appViewControllerActivity.getControllerForBlock(block.getBlockID());
        if (blockViewController != null) {
            toggleRevealForController(blockViewController);
        }
        return true;
    }

    private Block getBlock() {
        return AppResource.getInstance().getBlockWithID(expandKey("reveal_layout"));
    }

    private int getTranslateAmount() {
        // amt is converted by zeroIfNotValid and then scaled by getScaledDimension, giving the int
        // passed to translateX.
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("amt")));
    }

    /**
     * The short-circuit OR means translateX is only tried when toggleDrawer is not found.
     */
    private boolean toggleRevealForController(BlockViewController revealController) {
        return toggleDrawerIfImplemented(revealController) || translateXIfImplemented(revealController);
    }

    private boolean toggleDrawerIfImplemented(BlockViewController revealController) {
        boolean isMethodFound = false;
        try {
            // getMethod finds public methods only, inherited ones included; a failed lookup throws
            // and leaves isMethodFound false.
            Method toggleDrawerMethod = revealController.getClass().getMethod("toggleDrawer", null);
            // Set before invoke, so a toggleDrawer that exists but throws still counts as handled,
            // and translateX is then skipped.
            isMethodFound = true;
            toggleDrawerMethod.invoke(revealController);
        } catch (Exception ignored) {
        }

        return isMethodFound;
    }

    private boolean translateXIfImplemented(BlockViewController revealController) {
        boolean isMethodFound = false;
        Class[] argTypes = new Class[]{Integer.TYPE};
        try {
            Method translateXMethod = revealController.getClass().getMethod("translateX", argTypes);
            isMethodFound = true;
            // The translate amount is computed only here, after the method has been found.
            translateXMethod.invoke(revealController, getTranslateAmount());
        } catch (Exception ignored) {
        }

        return isMethodFound;
    }

    @Override
    public String getType() {
        return REVEAL_MOVE;
    }
}
