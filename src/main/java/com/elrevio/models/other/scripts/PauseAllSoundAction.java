/*
 * Pauses every audio service through AudioServiceManager; the action reads no configuration and
 * always returns true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.AudioServiceManager;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PauseAllSoundAction extends ESAction {

    private static final String SOUND_PAUSE_ALL = "sound_pause_all";

    @Override
    public String getType() {
        return SOUND_PAUSE_ALL;
    }

    @Override
    public boolean exec(Activity context, View v) {
        // The singleton manager holds the services, and this class has no fields, so no state is
        // kept here.
        AudioServiceManager.getInstance().pauseAllAudioService();
        return true;
    }

}
