/*
 * Registers the "audio_stop" action, which asks the shared AudioMgr to stop unified audio for the
 * running activity and then reports success.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.AudioMgr;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AudioStopAction extends ESAction {

    private static final String AUDIO_2016_STOP = "audio_stop";

    @Override
    public String getType() {
        return AUDIO_2016_STOP;
    }

    @Override
    public boolean exec(Activity inActivity, View inView) {
        AudioMgr.getInstance().stopUnifiedAudio(inActivity);
        // Reports success without checking whether any audio was playing.
        return true;
    }
}
