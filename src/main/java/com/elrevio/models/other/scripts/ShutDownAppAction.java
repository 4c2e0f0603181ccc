/*
 * Ends the app through AppResource.exitApp and returns true; the context and view are not used.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class ShutDownAppAction extends ESAction
{
    private static final String SHUT_DOWN_APP = "shutdown_app";

    @Override
    public String getType()
    {
        return ShutDownAppAction.SHUT_DOWN_APP;
    }

    @Override
    public boolean exec(Activity context, View view)
    {
        // The result is fixed at true; nothing from exitApp is read back.
        boolean successful = true;
        AppResource.exitApp();
        return successful;
    }


}
