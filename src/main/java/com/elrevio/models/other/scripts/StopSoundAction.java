/*
 * Stops the one sound named by the "source" attribute through AudioServiceManager and returns
 * true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.AudioServiceManager;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class StopSoundAction extends ESAction
{
    private static final String SOUND_STOP = "sound_stop";

    @Override
    public String getType()
    {
        return StopSoundAction.SOUND_STOP;
    }

    private String getSource()
    {
        // Passed on as expandKey returns it, not blanked, so a missing source reaches
        // stopAudioService as is.
        return expandKey("source");
    }

    @Override
    public boolean exec(Activity context, View view)
    {
        boolean successful = true;
        // The source is read at exec time, each time the action runs.
        AudioServiceManager.getInstance().stopAudioService(getSource());
        return successful;
    }

}
