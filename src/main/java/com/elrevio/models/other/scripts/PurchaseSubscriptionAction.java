/*
 * Starts a subscription purchase through EsInAppBillingMgr for the configured product and logs an
 * info line first. The product and completion keys default to blank.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.EsInAppBillingMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PurchaseSubscriptionAction extends ESAction {

    private static final String PURCHASE_SUBSCRIPTION = "purchase_subscription";
    private static final String TAG = PurchaseSubscriptionAction.class.getSimpleName();

    @Override
    public String getType() {
        return PURCHASE_SUBSCRIPTION;
    }

    @Override
    public boolean exec(Activity context, View v) {
        LogMgr.info(TAG, "Calling 'buySubscription' in the EsInAppBillingMgr");
        // Calls buySubscription rather than buyOnetimeProduct; the completion string is passed
        // through unchanged, and exec returns true regardless of the result.
        EsInAppBillingMgr.instance().buySubscription(context, getProductId(), getCompletionString());
        return true;
    }

    private String getProductId() {
        return Util.blankIfNull(expandKey("product"));
    }

    private String getCompletionString() {
        return Util.blankIfNull(expandKey("completion"));
    }
}
