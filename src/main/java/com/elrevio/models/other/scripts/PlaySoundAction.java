/*
 * Starts the audio service for the configured source and always returns true; PauseSoundAction
 * pauses a service by the same source key.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.AudioServiceManager;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class PlaySoundAction extends ESAction {

    private static final String SOUND_PLAY = "sound_play";

    @Override
    public String getType() {
        return SOUND_PLAY;
    }

    private String getSource() {
        // An unset source is passed to the manager as null.
        return expandKey("source");
    }

    @Override
    public boolean exec(Activity context, View v) {
        AudioServiceManager.getInstance().startAudioService(getSource());
        return true;
    }

}
