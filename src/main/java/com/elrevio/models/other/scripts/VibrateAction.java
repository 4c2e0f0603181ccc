/*
 * Gives a short vibration when the device has a vibrator and plays a short beep otherwise. It
 * returns true only when it vibrated, so a beep reports false.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.view.View;

import com.elrevio.AppResource;
import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;

@ESRegisterComponent( componentType = ESModuleElementType.ACTION )
public class VibrateAction extends ESAction
{
    private static final String VIBRATE = "vibrate";
    /**
     * Vibration length in milliseconds, shorter than the 150 ms beep.
     */
    private static final int VIBRATE_LENGTH_IN_MS = 50;

    @Override
    public boolean exec(Activity unused1, View unused2)
    {
        boolean bSuccess = false;
        // Taken from AppResource rather than from the passed activity, which is not used.
        Vibrator vibHandle = (Vibrator) AppResource.getInstance().getSystemService(Context.VIBRATOR_SERVICE);

        // A null service and a device without a vibrator both fall back to the beep.
        if( ( vibHandle != null ) && ( vibHandle.hasVibrator() ) )
        {
            vibHandle.vibrate( VIBRATE_LENGTH_IN_MS );
            bSuccess = true;
        }
        else
        {
            beepInstead();
        }

        return bSuccess;
    }

    private void beepInstead()
    {
        // Full volume; the tone plays on the music stream for 150 ms.
        ToneGenerator toneG = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        toneG.startTone(ToneGenerator.TONE_CDMA_PIP, 150);
    }
    
    @Override
    public String getType()
    {
        return VibrateAction.VIBRATE;
    }
}
