/*
 * Starts AppResource's view timer with the "seconds" attribute as a long and returns true.
 */
package com.elrevio.models.other.scripts;

import android.content.Context;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.util.Util;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class StartTimerAction extends ESAction
{
    private static final String TIMER_START = "view_timer_start";

    @Override
    public String getType()
    {
        return StartTimerAction.TIMER_START;
    }

    @Override
    public boolean exec(Context context, View view)
    {
        boolean successful = true;

        // The value is passed on as seconds; no unit conversion happens here.
        AppResource.getInstance().startViewTimer(getSeconds());

        return successful;
    }

    private long getSeconds()
    {
        // Converting missing or malformed text is left to Util.zeroLongIfNotValid; this method
        // does no checking of its own.
        return Util.zeroLongIfNotValid(expandKey("seconds"));
    }
}
