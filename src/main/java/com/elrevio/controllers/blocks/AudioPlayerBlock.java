package com.elrevio.controllers.blocks;

import com.elrevio.models.blocks.Block;
import com.elrevio.util.Util;

/**
 * Block configuration of an audio player (see AudioPlayerController): the audio "source" with its
 * lock screen "album", "song" and "artwork", optional "playImage" / "pauseImage" for the button,
 * and "ignoreIrisMediaKeys" to leave the device's media keys alone.
 */
public class AudioPlayerBlock extends Block {

    @Override
    public String getType() {
        return "audioPlayer";
    }

    public String getSource() {
        return Util.blankIfNull(expandKey("source"));
    }

    public String getAlbum() {
        return Util.blankIfNull(expandKey("album"));
    }

    public String getSong() {
        return Util.blankIfNull(expandKey("song"));
    }

    public String getArtwork() {
        return Util.blankIfNull(expandKey("artwork"));
    }

    public String getPlayImage() {
        return Util.blankIfNull(expandKey("playImage"));
    }

    public String getPauseImage() {
        return Util.blankIfNull(expandKey("pauseImage"));
    }

    public boolean ignoreIrisMediaKeys() {
        return Util.getBool(expandKey("ignoreIrisMediaKeys"));
    }
}
