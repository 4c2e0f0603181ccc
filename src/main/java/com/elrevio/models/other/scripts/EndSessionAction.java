/*
 * Registers the "end_session" action, which records the end of the tracking session through the
 * shared TrackingMgr and always reports success.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.TrackingMgr;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class EndSessionAction extends ESAction {

    private static final String END_SESSION = "end_session";

    @Override
    public String getType() {
        return END_SESSION;
    }

    @Override
    public boolean exec(Context context, View inView) {
        // Neither argument is used.
        TrackingMgr.getInstance().logSessionEnd();
        return true;
    }

}
