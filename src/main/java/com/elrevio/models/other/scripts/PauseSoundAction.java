/*
 * Pauses the audio service for the configured source key, the same key PlaySoundAction passes when
 * starting a service. exec always returns true.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.AudioServiceManager;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PauseSoundAction extends ESAction {

    private static final String SOUND_PAUSE = "sound_pause";

    @Override
    public String getType() {
        return SOUND_PAUSE;
    }

    private String getSource() {
        // Not defaulted to blank; an unset source passes null to the manager.
        return expandKey("source");
    }

    @Override
    public boolean exec(Activity context, View v) {
        AudioServiceManager.getInstance().pauseAudioService(getSource());
        return true;
    }

}
