/*
 * Stops all sounds at once through AudioServiceManager.stopAllAudioService and returns true;
 * unlike StopSoundAction, it takes no attributes.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.AudioServiceManager;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class StopAllSoundAction extends ESAction
{
    private static final String SOUND_STOP_ALL = "sound_stop_all";

    @Override
    public String getType()
    {
        return StopAllSoundAction.SOUND_STOP_ALL;
    }

    @Override
    public boolean exec(Activity context, View view)
    {
        boolean successful = true;
        // No result is read from the manager, so success is fixed at true.
        AudioServiceManager.getInstance().stopAllAudioService();
        return successful;
    }
}
