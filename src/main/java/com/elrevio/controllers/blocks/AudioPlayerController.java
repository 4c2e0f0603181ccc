/*
 * Builds a horizontal row: a button, a seek bar taking the spare width, and a time label. It
 * registers one listener on four app-level keys, and each key change posts updateControls to the
 * UI thread. The seek bar works in whole seconds: its max is the published duration and its
 * progress is the published position. Every control action first checks isCurrentSource, which
 * compares the resolved block source with the published URL. The listeners added in getViewLayout
 * must be removed in onDestroy.
 */
package com.elrevio.controllers.blocks;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrevio.AppViewControllerActivity;
import com.elrevio.managers.AudioMgr;
import com.elrevio.managers.KeyValueChangeMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.LockScreenInfo;
import com.elrevio.other.listener.OnKeyValueChangeListener;
import com.elrevio.services.AppAudioService;
import com.elrevio.util.AppImage;
import com.elrevio.views.ImageButton2;

import java.util.Locale;

/**
 * An audio player: a play/pause button, a position bar and the elapsed / total time of the block's
 * source, played through the app's audio service (AudioMgr). The view follows the app/audio/...
 * properties the service publishes (current url, position and duration in seconds, speed), so it
 * shows the service's state whoever started the audio; the controls act only on this block's
 * source. Media keys (AIManager) reach it through doPauseResume, fastForwardAudio and rewindAudio.
 */
public class AudioPlayerController extends BlockViewController {
    private static final String TAG = AudioPlayerController.class.getSimpleName();

    public static final String KEY_CURRENT_URL = "app/audio/currentURL";
    public static final String KEY_POSITION = "app/audio/playbackPosition";
    public static final String KEY_DURATION = "app/audio/playbackDuration";
    /**
     * A speed change only triggers a redraw; the playing state itself is read from
     * AppAudioService.
     */
    public static final String KEY_SPEED = "app/audio/playbackSpeed";

    private ImageButton2 mPlayButton;
    private SeekBar mSeekBar;
    private TextView mTimeLabel;
    /**
     * True while the user drags the thumb, so service updates neither move it nor overwrite the
     * previewed time.
     */
    private boolean mUserSeeking;

    /**
     * The values passed in are ignored; the whole view is redrawn. Updates may arrive off the UI
     * thread, and before getViewLayout sets mContext they do nothing.
     */
    private final OnKeyValueChangeListener mAudioStateListener = new OnKeyValueChangeListener() {
        public void valueChanged(int newValue, int previousValue) {
            if (mContext != null) {
                mContext.runOnUiThread(new Runnable() {
                    public void run() {
                        updateControls();
                    }
                });
            }
        }
    };

    public AudioPlayerController(Block block) {
        super(block);
    }

    @Override
    public AudioPlayerBlock getBlock() {
        return (AudioPlayerBlock) block;
    }

    @Override
    public View getViewLayout(AppViewControllerActivity context) {
        mContext = context;
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        mPlayButton = new ImageButton2(context);
        mPlayButton.setBackgroundDrawable(null);
        mPlayButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doPauseResume();
                eventTriggered();
            }
        });
        layout.addView(mPlayButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mSeekBar = new SeekBar(context);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Only drags by the user update the label, previewing the target time against
                    // the bar's max.
                    setTimeLabel(progress, seekBar.getMax());
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                mUserSeeking = true;
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                mUserSeeking = false;
                // Seeks only when this block's source is loaded. Otherwise the service is left
                // alone and the next update resets the bar.
                if (isCurrentSource()) {
                    AudioMgr.getInstance().setAudioPlayPosition(mContext, seekBar.getProgress());
                }
            }
        });
        layout.addView(mSeekBar, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        mTimeLabel = new TextView(context);
        mTimeLabel.setGravity(Gravity.CENTER_VERTICAL);
        // For example, 480 dpi gives 15 px of padding on each side.
        int padding = context.getResources().getDisplayMetrics().densityDpi / 32;
        mTimeLabel.setPadding(padding, 0, padding, 0);
        layout.addView(mTimeLabel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // No first fill here; getView calls refresh, which calls refreshView.
        KeyValueChangeMgr.addAppLevelOnKeyValueChangeListener(KEY_CURRENT_URL, mAudioStateListener);
        KeyValueChangeMgr.addAppLevelOnKeyValueChangeListener(KEY_POSITION, mAudioStateListener);
        KeyValueChangeMgr.addAppLevelOnKeyValueChangeListener(KEY_DURATION, mAudioStateListener);
        KeyValueChangeMgr.addAppLevelOnKeyValueChangeListener(KEY_SPEED, mAudioStateListener);

        setLayoutBackground(context, layout, block);
        return layout;
    }

    @Override
    public void refreshView() {
        updateControls();
    }

    /**
     * Pauses this block's audio when it plays, else plays (or resumes) it.
     */
    public void doPauseResume() {
        if (isPlaying()) {
            // A speed of 0 is how the service is paused.
            AudioMgr.getInstance().setAudioPlaySpeed(mContext, 0f);
        } else {
            // Also runs when another source is current, handing the service this block's source.
            play();
        }
        updateControls();
    }

    /**
     * Moves this block's audio forward by the given milliseconds (the service counts whole
     * seconds).
     */
    public void fastForwardAudio(int milliseconds) {
        // Rounds to whole seconds: 15000 ms moves 15 s, 1400 ms moves 1 s, and 400 ms moves 0 s.
        movePosition(Math.round(milliseconds / 1000f));
    }

    /**
     * Moves this block's audio back by the given milliseconds.
     */
    public void rewindAudio(int milliseconds) {
        movePosition(-Math.round(milliseconds / 1000f));
    }

    private void movePosition(int seconds) {
        if (!isCurrentSource()) {
            return;
        }
        // Based on the published position, not the bar. For example, 170 + 15 with a duration of
        // 180 is clamped to 180; a rewind of 15 from 5 gives -10, clamped to 0. A duration of 0
        // means there is no upper clamp.
        int position = KeyValueChangeMgr.getKeyValue(KEY_POSITION) + seconds;
        int duration = KeyValueChangeMgr.getKeyValue(KEY_DURATION);
        if (duration > 0 && position > duration) {
            position = duration;
        }
        if (position < 0) {
            position = 0;
        }
        AudioMgr.getInstance().setAudioPlayPosition(mContext, position);
    }

    private void play() {
        String source = getBlock().getSource();
        if (TextUtils.isEmpty(source)) {
            LogMgr.warn(TAG, String.format("Audio player %s has no source", getBlock().getBlockID()));
            return;
        }
        // Lock screen fields come from the block and are blank when unset.
        LockScreenInfo info = new LockScreenInfo.LockScreenInfoBuilder()
                .setAlbum(getBlock().getAlbum())
                .setSong(getBlock().getSong())
                .setArtwork(getBlock().getArtwork())
                .build();
        AudioMgr.getInstance().playUnifiedAudio(mContext, source, info);
    }

    /**
     * True when the audio service's current url is this block's source.
     */
    public boolean isCurrentSource() {
        String source = getBlock().getSource();
        if (TextUtils.isEmpty(source)) {
            return false;
        }
        String current = KeyValueChangeMgr.getKeyValueString(KEY_CURRENT_URL);
        if (TextUtils.isEmpty(current)) {
            return false;
        }
        String url;
        try {
            // Resolves the block source with AudioMgr.getAudioUrl so a local name is compared in
            // its resolved form. If that throws, the raw source is compared instead.
            url = AudioMgr.getAudioUrl(source);
        } catch (Exception e) {
            url = source;
        }
        return current.equals(url);
    }

    /**
     * True while this block's source plays (not paused).
     */
    public boolean isPlaying() {
        // isPlayingAudio covers the whole service, so it only counts together with the source
        // check.
        return isCurrentSource() && AppAudioService.isPlayingAudio();
    }

    private void updateControls() {
        if (mPlayButton == null) {
            return;
        }
        boolean playing = isPlaying();
        Bitmap image = null;
        // The pause image shows while playing and the play image otherwise. The platform icons are
        // used when the path is empty or the image does not load.
        String imagePath = playing ? getBlock().getPauseImage() : getBlock().getPlayImage();
        if (!TextUtils.isEmpty(imagePath)) {
            image = AppImage.getImageWithPath(imagePath);
        }
        if (image != null) {
            mPlayButton.setImageBitmap(image);
        } else {
            mPlayButton.setImageResource(playing ? android.R.drawable.ic_media_pause
                    : android.R.drawable.ic_media_play);
        }
        mPlayButton.setContentDescription(playing ? "Pause" : "Play");

        // When another source, or none, is loaded, the row shows 0:00 / 0:00.
        int position = 0, duration = 0;
        if (isCurrentSource()) {
            position = KeyValueChangeMgr.getKeyValue(KEY_POSITION);
            duration = KeyValueChangeMgr.getKeyValue(KEY_DURATION);
        }
        if (!mUserSeeking) {
            mSeekBar.setMax(Math.max(duration, 0));
            // Progress is clamped into 0..duration, so a position of 200 with a duration of 180
            // shows 180 on the bar, while the label still shows the raw 200.
            mSeekBar.setProgress(Math.max(0, Math.min(position, Math.max(duration, 0))));
            setTimeLabel(position, duration);
        }
        // Disabled while the duration is 0, which includes when this is not the current source.
        // This line runs even during a drag.
        mSeekBar.setEnabled(duration > 0);
    }

    private void setTimeLabel(int position, int duration) {
        if (mTimeLabel != null) {
            mTimeLabel.setText(formatTime(position) + " / " + formatTime(duration));
        }
    }

    /**
     * For example, 75 gives "1:15", 3725 gives "1:02:05", and a negative value gives "0:00".
     * Locale.US keeps the digits ASCII.
     */
    private static String formatTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }

    @Override
    public void onDestroy() {
        // Mirrors the four registrations; a leftover listener would keep redrawing a destroyed
        // controller.
        KeyValueChangeMgr.removeAppLevelOnKeyValueChangeListener(KEY_CURRENT_URL, mAudioStateListener);
        KeyValueChangeMgr.removeAppLevelOnKeyValueChangeListener(KEY_POSITION, mAudioStateListener);
        KeyValueChangeMgr.removeAppLevelOnKeyValueChangeListener(KEY_DURATION, mAudioStateListener);
        KeyValueChangeMgr.removeAppLevelOnKeyValueChangeListener(KEY_SPEED, mAudioStateListener);
        super.onDestroy();
    }
}
