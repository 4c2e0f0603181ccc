/*
 * Registers the "view_timer_cancel" action, which cancels the view timer held by the shared
 * AppResource singleton and reports success.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class CancelTimerAction extends ESAction {

    private static final String TIMER_CANCEL = "view_timer_cancel";

    /**
     * Get name of implementation
     *
     * @return  Name of implementation
     */
    @Override
    public String getType() {
        return TIMER_CANCEL;
    }

    @Override
    public boolean exec(Context context, View inView) {
        // Works on app-wide state, so neither the context nor the view argument is used.
        AppResource.getInstance().cancelViewTimer();
        return true;
    }

}
