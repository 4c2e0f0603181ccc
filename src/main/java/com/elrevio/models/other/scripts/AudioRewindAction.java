/*
 * Registers the "audio_rewind" script action. It sets the audio playback-speed key to a fixed
 * negative value by sending a key-change notice through the hosting activity, and it always
 * reports success.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.LogMgr;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AudioRewindAction extends ESAction {

    private static final String TAG = AudioRewindAction.class.getSimpleName();

    private static final String AUDIO_2016_RW = "audio_rewind";

    /**
     * This fixed key and value pair is sent unchanged on every run, and the value goes out as a
     * string.
     */
    private static final String AUTOPROP_KEY = "app/audio/playbackSpeed";
    private static final String AUTOPROP_VALUE = "-2";

    @Override
    public String getType() {
        return AUDIO_2016_RW;
    }

    @Override
    public boolean exec(Activity activity, View inView) {
        // The cast that follows throws ClassCastException when the hosting activity is not an
        // AppViewControllerActivity.
        LogMgr.debug(TAG, "Setting prop: " + AUTOPROP_KEY + " to value: " + AUTOPROP_VALUE);
        ((AppViewControllerActivity)activity).notifyKeyChanged(AUTOPROP_KEY, AUTOPROP_VALUE);
        return true;
    }
}
