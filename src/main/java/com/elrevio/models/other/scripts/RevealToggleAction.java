/*
 * Toggles the reveal block named by the reveal_layout attribute in the calling
 * AppViewControllerActivity. The block's controller is looked up and, if present, driven by
 * reflection. A public no-argument toggleDrawer is preferred. Failing that, a public
 * translateX(int) receives the scaled amt value. A controller with neither method is left as it
 * is, and exec always reports success.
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
public class RevealToggleAction extends ESAction {

    private static final String REVEAL_TOGGLE = "reveal_toggle";

    @Override
    public String getType() {
        return REVEAL_TOGGLE;
    }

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
        // The amt attribute goes through zeroIfNotValid and then getScaledDimension; the result is
        // the int argument for translateX.
        return AppResource.getInstance().getScaledDimension(Util.zeroIfNotValid(expandKey("amt")));
    }

    private boolean toggleRevealForController(BlockViewController revealController) {
        // translateX is attempted only when toggleDrawer is not found, because the OR stops at the
        // first true.
        return toggleDrawerIfImplemented(revealController) || translateXIfImplemented(revealController);
    }

    private boolean toggleDrawerIfImplemented(BlockViewController revealController) {
        boolean isMethodFound = false;
        try {
            // Only public methods, including inherited ones, are visible to getMethod; when the
            // lookup throws, isMethodFound stays false.
            Method toggleDrawerMethod = revealController.getClass().getMethod("toggleDrawer", null);
            // Marked before invoke: if toggleDrawer exists but throws, this still returns true and
            // no translation is tried.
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
            // The translate amount is read only once translateX has been found.
            translateXMethod.invoke(revealController, getTranslateAmount());
        } catch (Exception ignored) {
        }

        return isMethodFound;
    }
}
