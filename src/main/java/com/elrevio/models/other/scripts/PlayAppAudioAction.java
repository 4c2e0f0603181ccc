/*
 * Plays the configured audio source through AudioMgr and attaches lock-screen metadata built from
 * the album, song and artwork keys. exec always returns true.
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
public class PlayAppAudioAction extends ESAction {

    private static final String PLAY_APP_AUDIO = "play_app_audio";

    @Override
    public String getType() {
        return PLAY_APP_AUDIO;
    }

    @Override
    public boolean exec(Activity inActivity, View v) {
        // The metadata is rebuilt on each run, so changes to the keys apply to the next play.
        LockScreenInfo lockScreenInfo = new LockScreenInfo.LockScreenInfoBuilder().setAlbum(getAlbum()).setSong(getSong())
            .setArtwork(getArtwork()).build();
        AudioMgr.getInstance().playAudio(inActivity, getSource(), lockScreenInfo);
        return true;
    }

    private String getSource() {
        // Every key here defaults to blank, so the builder and playAudio receive empty strings,
        // not null.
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
