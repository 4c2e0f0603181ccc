/*
 * Starts a one-time purchase the same way PurchaseAction does, with the same product and
 * completion keys, but registers under a different type name.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.EsInAppBillingMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PurchaseOnetimeAction extends ESAction {
    private static final String TAG = PurchaseOnetimeAction.class.getSimpleName();

    @Override
    public String getType() {
        // The type is the simple class name, PurchaseOnetimeAction, so renaming the class changes
        // the type string that configurations must use.
        return TAG;
    }

    @Override
    public boolean exec(Activity context, View view) {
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
