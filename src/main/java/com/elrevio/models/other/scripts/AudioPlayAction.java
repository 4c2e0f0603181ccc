/*
 * Action of type play_audio that starts playback of the source key through the shared AudioMgr
 * instance, passing the activity along. It also passes a LockScreenInfo built with the builder
 * from the album, song and artwork keys. Every key goes through Util.blankIfNull after expansion,
 * and the action returns true once playback has been requested.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.AudioMgr;
import com.elrevio.models.other.LockScreenInfo;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class AudioPlayAction extends ESAction {
    private static final String AUDIO_2016_PLAY = "play_audio";


    @Override
    public String getType() {
        return AUDIO_2016_PLAY;
    }

    @Override
    public boolean exec(Activity inActivity, View view) {
        // The lock screen details are gathered before the source is read and handed over in the
        // same playUnifiedAudio call.
        LockScreenInfo info = new LockScreenInfo.LockScreenInfoBuilder()
                .setAlbum(getAlbum())
                .setSong(getSong())
                .setArtwork(getArtwork())
                .build();
        AudioMgr.getInstance().playUnifiedAudio(inActivity, getSource(), info);
        return true;
    }

    private String getSource() {
        return Util.blankIfNull(expandKey("source"));
    }
    private String getAlbum() {
        return Util.blankIfNull(expandKey("album"));
    }
    private String getSong() {
        return Util.blankIfNull(expandKey("song"));
    }

    private String getArtwork() {
        return Util.blankIfNull(expandKey("artwork"));
    }
}
