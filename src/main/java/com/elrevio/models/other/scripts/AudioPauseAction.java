/*
 * Action of type pause_audio that does not touch the player itself. It logs and then sets the
 * app/audio/playbackSpeed key to "0" through notifyKeyChanged on the hosting activity.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AudioPauseAction extends ESAction {

    private static final String TAG = AudioPauseAction.class.getSimpleName();
    private static final String AUDIO_2016_PAUSE = "pause_audio";
    private static final String AUTOPROP_KEY = "app/audio/playbackSpeed";
    private static final String AUTOPROP_VALUE = "0";

    @Override
    public String getType() {
        return AUDIO_2016_PAUSE;
    }

    /**
     * The activity is cast to AppViewControllerActivity, so this action throws from any other
     * activity type.
     */
    @Override
    public boolean exec(Activity activity, View view) {
        LogMgr.debug(TAG, "Setting prop: " + AUTOPROP_KEY + " to value: " + AUTOPROP_VALUE);
        ((AppViewControllerActivity) activity).notifyKeyChanged(AUTOPROP_KEY, AUTOPROP_VALUE);
        return true;
    }

}
