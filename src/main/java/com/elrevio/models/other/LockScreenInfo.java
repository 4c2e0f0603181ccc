/*
 * Holds album, song and artwork strings that a chained builder collects and then copies into a new
 * instance. The builder's build method logs a debug message for each empty value but still creates
 * the object, so the getters can return null or empty strings.
 */
package com.elrevio.models.other;

import android.text.TextUtils;

import com.elrevio.managers.LogMgr;

/**
 * Immutable lock screen details, created through {@link LockScreenInfoBuilder}.
 */
public final class LockScreenInfo {
    private static final String TAG = LockScreenInfo.class.getSimpleName();

    private final String album;
    private final String song;
    private final String artwork;

    /**
     * Private, and it reads the builder's private getters, so new instances come only from
     * LockScreenInfoBuilder.build.
     */
    private LockScreenInfo(LockScreenInfoBuilder builder) {
        this.album = builder.getAlbum();
        this.song = builder.getSong();
        this.artwork = builder.getArtwork();
    }

    public String getAlbum() {
        return album;
    }

    public String getSong() {
        return song;
    }

    public String getArtwork() {
        return artwork;
    }

    public final static class LockScreenInfoBuilder {
        private String album;
        private String song;
        private String artwork;

        public LockScreenInfoBuilder() { }

        private String getAlbum() {
            return album;
        }

        public LockScreenInfoBuilder setAlbum(String album) {
            this.album = album;
            return this;
        }

        private String getSong() {
            return song;
        }

        public LockScreenInfoBuilder setSong(String song) {
            this.song = song;
            return this;
        }

        private String getArtwork() {
            return artwork;
        }

        public LockScreenInfoBuilder setArtwork(String artwork) {
            this.artwork = artwork;
            return this;
        }

        /**
         * Empty or null values are logged, not rejected; a builder with nothing set still yields
         * an instance whose three fields are null.
         */
        public LockScreenInfo build() {
            if (TextUtils.isEmpty(album)) {
                LogMgr.debug(TAG, "Album is empty");
            }

            if (TextUtils.isEmpty(song)) {
                LogMgr.debug(TAG, "Song is empty");
            }

            if (TextUtils.isEmpty(artwork)) {
                LogMgr.debug(TAG, "Artwork is empty");
            }

            return new LockScreenInfo(this);
        }
    }
}
