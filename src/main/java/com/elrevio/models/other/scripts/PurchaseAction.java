/*
 * Starts a one-time product purchase through EsInAppBillingMgr using the product and completion
 * keys, both blank when unset.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.EsInAppBillingMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PurchaseAction extends ESAction {
    private static final String PURCHASE = "purchase";

    @Override
    public String getType() {
        return PURCHASE;
    }

    @Override
    public boolean exec(Activity context, View v) {
        // exec returns true once the request is handed to the billing manager; any return value of
        // the call is not used here.
        EsInAppBillingMgr.instance().buyOnetimeProduct(context, getProductId(), getCompletionString());
        return true;
    }

    private String getProductId() {
        return Util.blankIfNull(expandKey("product"));
    }

    private String getCompletionString() {
        return Util.blankIfNull(expandKey("completion"));
    }
}
