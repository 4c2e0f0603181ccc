/*
 * Registers the purchase_restore action type. exec does no work with the context or view and
 * always reports true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PurchaseRestoreAction extends ESAction {

    private static final String PURCHASE_RESTORE = "purchase_restore";

    @Override
    public String getType() {
        return PURCHASE_RESTORE;
    }

    @Override
    public boolean exec(Activity context, View v) {
        return true;
    }

}
