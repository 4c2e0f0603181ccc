package com.elrevio.controllers.blocks;

/**
 * A controller showing video with media controls, driven by hardware media keys (see AIManager):
 * play/pause toggling and stepping through the video.
 */
public interface IMediaControlsLayerController {

    /**
     * Pauses the video when it plays, else plays it.
     */
    void doPauseResume();

    /**
     * Moves the playback position forward by this many milliseconds.
     */
    void fastForwardVideo(int milliseconds);

    /**
     * Moves the playback position back by this many milliseconds.
     */
    void rewindVideo(int milliseconds);
}
