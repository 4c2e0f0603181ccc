/*
 * Starts a new tracking session through TrackingMgr, passing the "dimension1" and "dimension2"
 * attributes, and always returns true.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.TrackingMgr;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class StartNewSessionAction extends ESAction
{
    private static final String START_NEW_SESSION = "start_new_session";

    @Override
    public String getType()
    {
        return StartNewSessionAction.START_NEW_SESSION;
    }

    @Override
    public boolean exec(Context context, View view)
    {
        boolean successful = true;

        TrackingMgr.getInstance().logSessionStart( getDimension1(), getDimension2() );

        return successful;
    }

    private String getDimension1()
    {
        // Both dimensions are passed on as expandKey returns them, with no blankIfNull as other
        // actions use, so an absent value goes through unchanged.
        return expandKey("dimension1");
    }

    private String getDimension2()
    {
        return expandKey("dimension2");
    }
}
