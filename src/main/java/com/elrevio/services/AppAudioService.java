/*
 * Plays one audio source at a time through a single static MediaPlayer. It is driven by MSG_*
 * messages from a bound client and by action intents from its own media notification. A client
 * binds with its Messenger in the intent extras, and IncomingHandler routes each command to play,
 * seek, change speed or stop. Playback then runs: resolve source, prepareAsync, onPrepared,
 * resumeAudio, a one-second position loop, then onCompletion or onError, which end in
 * releaseAudio. State reports go back through outMessenger. When the app model enables background
 * audio, a foreground notification mirrors play/pause and carries its own controls.
 */
package com.elrevio.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.RemoteException;
import android.support.v7.app.NotificationCompat;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.elrevio.AppResource;
import com.elrevio.SplashScreen;
import com.elrevio.managers.AudioMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.other.App;

import java.io.File;
import java.io.IOException;

public class AppAudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, AudioManager.OnAudioFocusChangeListener {

    public static final String TAG = AppAudioService.class.getSimpleName();
    /**
     * Recomputed only in startNotification while the player is playing (duration of zero or less
     * counts as live). While paused it keeps its last value, so the rewind and forward buttons
     * stay the same across pause and play.
     */
    private static boolean IsLiveStream = true;
    /**
     * Codes 0-3 and 12-14 arrive at IncomingHandler. Codes 5-9 and 11 go to the client through
     * outMessenger. MSG_SEND_PLAYBACK_POSITION and MSG_RW_FF are also posted to this service's own
     * handler to repeat themselves.
     */
    public static final int MSG_PLAY_URL = 0;
    public static final int MSG_PLAY_SPEED = 1;
    public static final int MSG_PLAY_POSITION = 2;
    public static final int MSG_RW_FF = 3;
    public static final int MSG_SEND_PLAYBACK_POSITION = 4;
    public static final int MSG_SEND_READY_TO_PLAY = 5;
    public static final int MSG_SEND_PLAYBACK_DURATION = 6;
    public static final int MSG_SEND_PLAYBACK_STARTED = 7;
    public static final int MSG_SEND_PLAYBACK_COMPLETED = 8;
    public static final int MSG_SEND_PLAYBACK_SPEED = 9;
    public static final int MSG_SEND_PLAYBACK_URL = 10;
    public static final int MSG_SEND_PLAYBACK_ERROR = 11;
    public static final int MSG_STOP = 12;
    public static final int MSG_STOP_FOREGROUND_SERVICE = 13;
    public static final int MSG_PLAY_ALL_UNIFIED = 14;
    public static final String MSG_BUNDLE_KEY_PLAY_URL = "playUrl";
    public static final String MSG_BUNDLE_KEY_PLAY_SPEED = "playSpeed";
    public static final String MSG_BUNDLE_KEY_RW_FF = "rwFF";
    public static final String MSG_BUNDLE_KEY_PLAY_ALBUM = "albumName";
    public static final String MSG_BUNDLE_KEY_PLAY_SONG = "songName";
    public static final String MSG_BUNDLE_KEY_PLAY_ARTWORK = "artwork";
    /**
     * Milliseconds between repeated rewind/fast-forward steps, and also the multiplier that turns
     * a speed into a step size: speed 2.0 becomes a 200 ms jump every 100 ms.
     */
    public static final int DEFAULT_SYNC_TIME = 100;

    /**
     * Static so isPlayingAudio can be queried without a service instance; null whenever no player
     * exists, which every method checks before use.
     */
    protected static MediaPlayer mMediaPlayer;
    /**
     * Set when focus is lost for a short time (pause or duck); a later focus gain resumes playback
     * only while this is set.
     */
    protected boolean mIsPausedByAudioListener;
    /**
     * Last duration reported to the client, in milliseconds; releaseAudio resets it to zero so the
     * next source's duration is always sent.
     */
    protected int mDuration;
    /**
     * Last non-empty URL requested; resumeAudio uses it to rebuild the player after a release, and
     * onError logs it.
     */
    protected String mActiveAudioUrl;
    protected String mAudioUrl;

    /**
     * The client's messenger, taken from the bind extras; while null every outbound report is
     * silently skipped.
     */
    private Messenger outMessenger;
    Messenger inMessenger;
    Handler inHandler;
    protected String mAppName;

    /**
     * Set once onPrepared has started playback; the first position report past one second sends
     * ready and started, then clears it.
     */
    protected boolean mIsPrepared;

    /**
     * Created once in onStartCommand; resumeAudio acquires it, and pauseAudio and releaseAudio
     * release it.
     */
    protected WifiManager.WifiLock mWifiLock;
    /**
     * Empty values make startNotification fall back to the app name for the title and a blank line
     * for the text.
     */
    protected String mActiveAlbumNameForStatusBar = "";
    protected String mActiveSongNameForStatusBar = "";
    protected String mActiveArtworkForStatusBar = "";

    /**
     * Rebuilt on every startNotification call so the compact-view indices match the actions just
     * added.
     */
    public static NotificationCompat.MediaStyle mNotificationStyle;

    public static final String NOTIFICATION_BUNDLE_FROM_KEY = "notificationFromKey";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";
    public static final String ACTION_REWIND = "action_rewind";
    public static final String ACTION_FAST_FORWARD = "action_fast_foward";
    public static final int NOTIFICATION_ID = 123890209;
    /**
     * Null until the app model is available; once read it is cached for the service's lifetime.
     */
    private Boolean isForegroundService;

    public static boolean isPlayingAudio() {
        // Returns false when no player exists rather than querying a released one.
        return mMediaPlayer != null ? mMediaPlayer.isPlaying() : false;
    }

    @Override
    public void onDestroy() {
        // Tears down player, wifi lock, audio focus and notification, and tells the client
        // playback is no longer ready.
        releaseAudio();
    }

    @Override
    public int onStartCommand(Intent inIntent, int flags, int startId) {

        // Only generateAction builds intents with an action here, so any action is treated as a
        // notification button press. A plain start instead removes the notification.
        boolean startedFromLockScreen = false;
        if (inIntent != null && inIntent.getAction() != null) {
            startedFromLockScreen = true;
        }

        if (!startedFromLockScreen) {
            stopNotification();
        }

        // The lock is only created here, not acquired; playback code takes and frees it.
        if (mWifiLock == null) {
            WifiManager wifiManager = (WifiManager) AppResource.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "esLock");
            LogMgr.info(TAG, "Wifi lock acquired for audio service");
        }

        if (mAppName == null) {
            PackageManager pm = getPackageManager();
            ApplicationInfo ai = null;
            try {
                ai = pm.getApplicationInfo(AppResource.getInstance().getPackageName(), 0);
            } catch (final PackageManager.NameNotFoundException e) {
                // Ignore
            }
            // Falls back to an empty label when the package lookup fails; this label is the
            // notification title when no album name is set.
            mAppName = (String) (ai != null ? pm.getApplicationLabel(ai) : "");
        }
        // The control is applied first, so the rebuilt notification shows the new play/pause
        // state.
        if (startedFromLockScreen) {
            handleLockScreenControls(inIntent);
            startNotification();
        }


        // Uses the base Service default for the restart mode.
        return super.onStartCommand(inIntent, flags, startId);
    }

    public void setActiveAlbumNameForStatusBar(String inAlbumName) {
        mActiveAlbumNameForStatusBar = inAlbumName;
    }

    public void setActiveSongNameForStatusBar(String inSongName) {
        mActiveSongNameForStatusBar = inSongName;

    }

    public void setActiveArtworkForStatusBar(String inArtworkName) {
        mActiveArtworkForStatusBar = inArtworkName;
    }

    public class LocalBinder extends Binder {
        /**
         * Returns this instance for in-process callers; onBind hands out the Messenger binder
         * instead.
         */
        AppAudioService getService() {
            return AppAudioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Read before anything else so later notification calls know whether foreground mode is
        // on.
        readAppForBackgroundCheckbox();
        // The handler is created once, so every binding shares one inbound Messenger. A new bind
        // with a messenger in its extras replaces outMessenger.
        if (inHandler == null) {
            inHandler = new IncomingHandler();
            inMessenger = new Messenger(inHandler);
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {

            outMessenger = (Messenger) extras.get(AudioMgr.KEY_MESSENGER);

        }
        return inMessenger.getBinder();
    }

    /**
     * An unknown setting counts as off, so no notification is shown until the app model has
     * loaded.
     */
    private boolean isForegroundService() {
        readAppForBackgroundCheckbox();
        return isForegroundService == null ? false : isForegroundService;
    }

    private void readAppForBackgroundCheckbox() {
        // Only fills the cache while it is null; a later change to the app setting is not picked
        // up.
        if (isForegroundService == null) {
            App app = AppResource.getInstance().getApp();
            if (app != null) {
                isForegroundService = app.isAudioPlaysInBackground();
            }
        }
    }

    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(android.os.Message msg) {

            Bundle data = msg.getData();
            // Message.getData lazily creates an empty bundle, so messages sent without data still
            // reach the switch, where missing keys read as null or the given default.
            if (data != null || msg.what == MSG_PLAY_POSITION || msg.what == MSG_SEND_PLAYBACK_POSITION) {

                // Any message other than a position update cancels a pending rewind/fast-forward step
                if (msg.what != MSG_SEND_PLAYBACK_POSITION) {
                    inHandler.removeMessages(MSG_RW_FF);
                }

                switch (msg.what) {
                    case MSG_PLAY_URL:
                        // Metadata is stored before playback starts, so the notification built
                        // from resumeAudio already shows it.
                        setActiveAlbumNameForStatusBar(data.getString(MSG_BUNDLE_KEY_PLAY_ALBUM));
                        setActiveSongNameForStatusBar(data.getString(MSG_BUNDLE_KEY_PLAY_SONG));
                        setActiveArtworkForStatusBar(data.getString(MSG_BUNDLE_KEY_PLAY_ARTWORK));
                        playAudio(data.getString(MSG_BUNDLE_KEY_PLAY_URL));
                        break;

                    case MSG_PLAY_SPEED:
                        // A missing speed defaults to 1, which resumes playback.
                        setPlaySpeed(data.getFloat(MSG_BUNDLE_KEY_PLAY_SPEED, 1f));
                        break;
                    case MSG_PLAY_POSITION:
                        // arg1 is in whole seconds here; setPlayPosition multiplies it by 1000.
                        setPlayPosition(msg.arg1, false);
                        break;
                    case MSG_SEND_PLAYBACK_POSITION:
                        // Both client requests and the service's own one-second repeat land here;
                        // passing true keeps the loop going while audio plays.
                        sendPlayPosition(true);
                        break;
                    case MSG_RW_FF:
                        // Step size travels in arg1; rewFFAudio re-posts this message every
                        // DEFAULT_SYNC_TIME ms until another command arrives or the position
                        // leaves the open range between 0 and the duration.
                        rewFFAudio(msg.arg1);
                        break;
                    case MSG_STOP:
                        releaseAudio();
                        break;
                    case MSG_STOP_FOREGROUND_SERVICE:
                        // Removes only the notification and foreground state; the player keeps
                        // going.
                        stopNotification();
                        break;
                    case MSG_PLAY_ALL_UNIFIED:
                        setActiveAlbumNameForStatusBar(data.getString(MSG_BUNDLE_KEY_PLAY_ALBUM));
                        setActiveSongNameForStatusBar(data.getString(MSG_BUNDLE_KEY_PLAY_SONG));
                        setActiveArtworkForStatusBar(data.getString(MSG_BUNDLE_KEY_PLAY_ARTWORK));
                        // Unlike MSG_PLAY_URL, this path also resolves raw resources, local files
                        // and assets, not just URLs MediaPlayer can open directly.
                        unifiedPlayAudio(data.getString(MSG_BUNDLE_KEY_PLAY_URL));
                        break;
                    default:
                        super.handleMessage(msg);
                }
            } else {
                super.handleMessage(msg);
            }
        }
    }

    @Deprecated
    public void playAudio(String inUrl) {

        if (TextUtils.isEmpty(inUrl)) {
            sendReadyToPlay(false);
            releaseAudio();
            LogMgr.warn(TAG, "Play Audio url blank");
        } else {
            mActiveAudioUrl = inUrl;
            initMediaPlayer(inUrl);
        }
    }

    /**
     * Same empty-URL handling as playAudio, but the source is resolved by unifiedInitMediaPlayer.
     */
    public void unifiedPlayAudio(String inUrl) {
        if (TextUtils.isEmpty(inUrl)) {
            sendReadyToPlay(false);
            releaseAudio();
            LogMgr.warn(TAG, "Play Audio url blank");
        } else {
            mActiveAudioUrl = inUrl;
            unifiedInitMediaPlayer(inUrl);
        }
    }

    protected void setPlaySpeed(float inSpeed) {
        // The speed is truncated toward zero before matching. 0.5 and -0.5 pause, 1.9 resumes, 2.0
        // steps forward 200 ms, and -1.5 truncates to -1 and steps back 150 ms.
        switch ((int) inSpeed) {
            case 0:
                pauseAudio();
                break;
            case 1:
                resumeAudio();
                sendReadyToPlay(true);
                break;
            default:
                rewFFAudio((int) (inSpeed * DEFAULT_SYNC_TIME));
                break;

        }

    }

    protected void sendPlayPosition(boolean inRepeat) {
        // Needs both a player and a client; otherwise neither the report nor the repeat happens.
        if (mMediaPlayer != null && outMessenger != null) {
            // Duration goes first so the client can scale the position; it is only resent when it
            // changed or is still zero.
            sendPlayBackDuration();
            Message msg = getDefaultMsg(false);

            msg.what = MSG_SEND_PLAYBACK_POSITION;
            // Reported in whole seconds, truncated: 12,345 ms becomes 12.
            msg.arg1 = mMediaPlayer.getCurrentPosition() / 1000;

            sendMessage(msg);
            // Under one second of play arg1 is still 0, so ready and started are held back until
            // the position reaches at least one second.
            if (mIsPrepared && msg.arg1 > 0) {
                mIsPrepared = false;
                sendReadyToPlay(true);
                sendPlayBackStarted();

            }
            // Removing before posting keeps at most one pending repeat. The loop ends by itself
            // once the player stops playing, since this branch is then skipped.
            if (inRepeat && mMediaPlayer.isPlaying()) {
                inHandler.removeMessages(MSG_SEND_PLAYBACK_POSITION);
                msg = getDefaultMsg(false);
                msg.what = MSG_SEND_PLAYBACK_POSITION;
                inHandler.sendMessageDelayed(msg, 1000);
            }
        }
    }

    protected void sendError() {
        sendMessage(MSG_SEND_PLAYBACK_ERROR);
    }

    protected void sendReadyToPlay(boolean inBoolean) {
        sendMessage(MSG_SEND_READY_TO_PLAY, inBoolean ? 1 : 0);
    }

    protected void sendPlayBackDuration() {
        if (mMediaPlayer != null) {
            int tempDuration = mMediaPlayer.getDuration();
            // Zero is resent on every call because it does not show the duration has settled;
            // other values are sent once per change. 185,400 ms is reported as 185.
            if (tempDuration == 0 || tempDuration != mDuration) {
                mDuration = tempDuration;
                sendMessage(MSG_SEND_PLAYBACK_DURATION, mDuration / 1000);
            }
        }
    }

    protected void sendPlayBackStarted() {
        sendMessage(MSG_SEND_PLAYBACK_STARTED);
    }

    protected void sendPlayBackResumed() {
        sendMessage(MSG_SEND_PLAYBACK_SPEED, 1);
    }

    protected void sendPlayBackPaused() {
        sendMessage(MSG_SEND_PLAYBACK_SPEED, 0);
    }

    protected void sendPlayBackCompleted() {
        sendMessage(MSG_SEND_PLAYBACK_COMPLETED);
    }

    protected void sendMessage(int what, int arg1) {
        Message msg = getDefaultMsg(false);
        msg.what = what;
        msg.arg1 = arg1;
        sendMessage(msg);
    }

    protected void sendMessage(int what) {
        Message msg = getDefaultMsg(false);
        msg.what = what;
        sendMessage(msg);
    }

    protected void sendMessage(Message msg) {
        // On RemoteException the client's messenger is gone. If the app is paused, outbound
        // reports are dropped. Otherwise the current messenger is fetched from AudioMgr and the
        // same message is retried.
        if (outMessenger != null) {
            try {

                outMessenger.send(msg);
            } catch (RemoteException e) {
                LogMgr.debug(TAG, "OutMessenger empty. Most likely because app was shut down while service still running");
                if (AppResource.getInstance().isAppPaused()) {
                    outMessenger = null;
                } else {
                    outMessenger = AudioMgr.getMessenger();
                    sendMessage(msg);
                }


            }
        }
    }

    /**
     * Works in milliseconds. A step runs only while the position is strictly between 0 and the
     * duration, so reaching either end, or a live stream with no duration, ends the repeat.
     */
    protected void rewFFAudio(int inByPosition) {
        if (mMediaPlayer != null) {
            int currentPosition = mMediaPlayer.getCurrentPosition();
            int duration = mMediaPlayer.getDuration();
            if (currentPosition < duration && currentPosition > 0) {

                currentPosition += inByPosition;

                // Clamped to the track: at 100 ms a -200 step seeks to 0. The next tick then sees
                // position 0 and stops.
                if (currentPosition > duration) {
                    currentPosition = duration;
                } else if (currentPosition < 0) {
                    currentPosition = 0;
                }

                setPlayPosition(currentPosition, true);

                // Cleared first so only one step is ever pending, even when called again from
                // IncomingHandler.
                inHandler.removeMessages(MSG_RW_FF);
                Message msg = Message.obtain();
                msg.what = MSG_RW_FF;
                msg.arg1 = inByPosition;
                inHandler.sendMessageDelayed(msg, DEFAULT_SYNC_TIME);
            }
        }
    }

    /**
     * The first argument holds seconds unless the flag says milliseconds: 90 seconds becomes a
     * seek to 90,000 ms.
     */
    protected void setPlayPosition(int inSeconds, boolean inMilliSeconds) {
        if (mMediaPlayer != null) {
            int newPos = inSeconds;
            if (!inMilliSeconds) {
                newPos *= 1000;
            }

            mMediaPlayer.seekTo(newPos);
        }
    }

    public void pauseAudio() {
        // Does nothing unless playing. It releases the wifi lock, reports speed 0 and rebuilds the
        // notification with a Play button. The position loop stops on its next tick.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                if (mWifiLock != null && mWifiLock.isHeld()) {
                    mWifiLock.release();
                    LogMgr.info(TAG, "Wifi lock released because audio was paused.");
                }
                mMediaPlayer.pause();
                sendPlayBackPaused();
                startNotification();
            }
        }
    }

    public void resumeAudio() {

        // Audio focus is requested before start. The position loop is restarted because pausing
        // ended it.
        if (mMediaPlayer != null) {

            if (!mMediaPlayer.isPlaying()) {
                getAudioFocus();
                mMediaPlayer.start();

                startNotification();
                sendPlayBackResumed();

                sendPlayPosition(true);

                if (mWifiLock != null && !mWifiLock.isHeld()) {
                    mWifiLock.acquire();
                    LogMgr.info(TAG, "Wifi lock acquired because audio was resumed.");
                }
            }
        } else if (mActiveAudioUrl != null) {
            unifiedPlayAudio(mActiveAudioUrl);
            startNotification();

        }
    }

    protected void releaseAudio() {
        // Order matters: the final position report needs the player still alive. Player teardown
        // comes last, and only then is paused reported. With no player, only the not-ready report
        // and the lock, focus and notification cleanup take effect.
        stopNotification();

        // Zeroing forces the next source's duration to be sent even if it equals the old one.
        mDuration = 0;
        if (inHandler != null) {
            inHandler.removeMessages(MSG_SEND_PLAYBACK_POSITION);
        }
        sendPlayPosition(false);
        sendReadyToPlay(false);

        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
            LogMgr.info(TAG, "Wifi lock released because audio player is going away.");
        }

        releaseAudioFocus();

        if (mMediaPlayer != null) {

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();

            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;

            sendPlayBackPaused();
        }
    }

    private void startNotification() {
        // Does nothing unless the app enables background audio.
        if (isForegroundService()) {
            Intent notificationIntent = new Intent(this, SplashScreen.class);
            Bundle bundle = new Bundle();
            bundle.putString(NOTIFICATION_BUNDLE_FROM_KEY, TAG);
            notificationIntent.putExtras(bundle);
            // Tapping opens SplashScreen with an extra naming this service. FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing pending intent instead of creating another.
            PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
            builder.setTicker("").setOngoing(true).setDefaults(32);

            int appIcon = AppResource.getInstance().getAppIcon();
            int smallIcon = appIcon;
            boolean isLollipopOrAbove = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

            if (isLollipopOrAbove) {
                // Tint the notification with the app icon's colour
                LogMgr.warn(TAG, "Notification icon should be a silhouette (i.e white pixels only).");
                // Tints the notification with the averaged colour of the app icon.
                int dominantColor = getDominantColor(appIcon);
                builder.setColor(dominantColor);
            }

            // The artwork name is looked up as a drawable; when found it replaces the app icon as
            // the small icon.
            if (!mActiveArtworkForStatusBar.isEmpty()) {
                int id = AppResource.getInstance().getResourceId("drawable", mActiveArtworkForStatusBar);
                if (id > 0) {
                    smallIcon = id;
                }
            }

            builder.setSmallIcon(smallIcon);


            mNotificationStyle = new NotificationCompat.MediaStyle();
            builder.setStyle((mNotificationStyle));

            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            // The title is the album name or the app name; the text is the song name or blank.
            String statusBarLineOne = mAppName;
            if (!mActiveAlbumNameForStatusBar.isEmpty()) {
                statusBarLineOne = mActiveAlbumNameForStatusBar;
            }

            String statusBarLineTwo = "";
            if (!mActiveSongNameForStatusBar.isEmpty()) {

                statusBarLineTwo = mActiveSongNameForStatusBar;
            }

            builder.setContentTitle(statusBarLineOne).setContentText(statusBarLineTwo).setContentIntent(pendingIntent);

            // Live detection only updates while playing, because a paused or missing player gives
            // no dependable duration.
            boolean isMediaPlaying = mMediaPlayer != null && mMediaPlayer.isPlaying();
            if (isMediaPlaying) {
                IsLiveStream = (mMediaPlayer.getDuration() <= 0);

            }
            if (!IsLiveStream) {
                builder.addAction(generateAction(android.R.drawable.ic_media_rew, "Rewind", ACTION_REWIND));
            }
            if (isMediaPlaying) {
                builder.addAction(generateAction(android.R.drawable.ic_media_pause, "Pause", ACTION_PAUSE));
            } else {
                builder.addAction(generateAction(android.R.drawable.ic_media_play, "Play", ACTION_PLAY));
            }

            if (!IsLiveStream) {
                builder.addAction(generateAction(android.R.drawable.ic_media_ff, "Forward", ACTION_FAST_FORWARD));
            }

            // A live stream has one action, Play or Pause at index 0. Otherwise Rewind, Play/Pause
            // and Forward fill indices 0-2 of the compact view.
            int[] index = IsLiveStream ? new int[]{0} : new int[]{0, 1, 2};
            mNotificationStyle.setShowActionsInCompactView(index);

            Notification notification = builder.build();


            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // The same ID is used for notify and startForeground, so repeated calls update one
            // notification that stays tied to the service.
            notificationManager.notify(NOTIFICATION_ID, notification);
            startForeground(NOTIFICATION_ID, notification);
        }
    }


    /**
     * Returns an average color of the given drawable
     * by scaling it down to a single pixel.
     */
    public static int getDominantColor(int drawableRes) {
        // Decodes the drawable, then scales it to 1x1 with filtering so that single pixel blends
        // the whole image. It returns that pixel as an ARGB int.
        Resources resources = AppResource.getInstance().getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(resources, drawableRes);
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
        final int color = newBitmap.getPixel(0, 0);
        newBitmap.recycle();
        return color;
    }

    @SuppressWarnings("deprecation")
    private NotificationCompat.Action generateAction(int icon, String title, String intentAction) {
        // Each button sends a start intent back to this service; onStartCommand sees the action
        // and calls handleLockScreenControls.
        Intent intent = new Intent(getApplicationContext(), AppAudioService.class);
        intent.setAction(intentAction);
        // All buttons share request code 1, but intents with different actions are not equal, so
        // each stays a distinct PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);
        return new NotificationCompat.Action.Builder(icon, title, pendingIntent).build();
    }

    public void stopNotification() {

        // Only acts in foreground mode; stopForeground(true) also removes the notification.
        if (isForegroundService()) {
            NotificationManager notificationManager;
            notificationManager = (NotificationManager) AppResource.getInstance().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_ID);
            stopForeground(true);
        }
    }

    private void handleLockScreenControls(Intent intent) {
        // Ignored when no player exists, though onStartCommand still rebuilds the notification
        // afterwards.
        if (intent != null && intent.getAction() != null && mMediaPlayer != null) {
            String action = intent.getAction();

            LogMgr.debug(TAG, "Action: " + action);
            synchronized (this) {
                // Notification skips are 30 seconds. Rewind only runs past that point: from 45,000
                // ms it seeks to 15,000, while at 20,000 ms it does nothing.
                int seekOffset = 30000;
                int currentPosition = mMediaPlayer.getCurrentPosition();
                if (action.equalsIgnoreCase(ACTION_PLAY)) {
                    // As a resume from the app: focus, wifi lock, resumed state and position loop.
                    resumeAudio();
                    sendPlayBackStarted();
                } else if (action.equalsIgnoreCase(ACTION_PAUSE)) {
                    pauseAudio();
                } else if (action.equalsIgnoreCase(ACTION_FAST_FORWARD)) {
                    mMediaPlayer.seekTo(currentPosition + seekOffset);
                } else if (currentPosition > seekOffset && action.equalsIgnoreCase(ACTION_REWIND)) {
                    mMediaPlayer.seekTo(currentPosition - seekOffset);
                }


            }
        }
    }

    private void unifiedInitMediaPlayer(String inURL) {

        if (mMediaPlayer != null) {
            releaseAudio();
        }
        mMediaPlayer = getNewMediaPlayer();
        try {
            String fileName = null;
            Uri uri = null;
            // Resolution order: a valid URL is parsed as is. Otherwise the part after the last
            // slash is tried as a raw resource name, then the full string as a local file, then as
            // an asset. For "audio/intro", it tries raw "intro", then file "audio/intro", then the
            // first asset containing "intro".
            if (URLUtil.isValidUrl(inURL)) {
                uri = Uri.parse(inURL);
            } else {
                fileName = getFilenameOnlyFromPath(inURL);
                uri = getUriForResourceInRawFolder(fileName);
                if (uri == null) {
                    File f = new File(inURL);
                    if (f.exists()) {
                        uri = Uri.fromFile(f);
                    }
                }
            }

            if (uri != null) {
                // Remote URL, raw resource URI or local file
                mMediaPlayer.setDataSource(getApplicationContext(), uri);
            } else {
                // It's not from resources folder or an external storage, so try the assets folder
                AssetFileDescriptor afd = getAfdForMediaFileInAssetsFolder(fileName);
                openMediaPlayerWithAfd(afd);
            }

            // Returns at once; onPrepared or onError follows. With no asset match the descriptor
            // was null and the data source was never set, so the failure surfaces here and is
            // caught below.
            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            // Releasing here reports not-ready to the client and frees the half-built player.
            releaseAudio();
            LogMgr.error(TAG, "Failed to init Media Player", e);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        LogMgr.info(TAG, "App audio was forcibly removed by user");
        AppResource.exitApp();

        super.onTaskRemoved(rootIntent);
    }

    private void openMediaPlayerWithAfd(AssetFileDescriptor inAFD) {
        // Errors are logged, not rethrown, so a bad asset shows up later at prepareAsync.
        // MediaPlayer keeps its own reference once setDataSource returns, so the descriptor is
        // closed in finally.
        try {
            mMediaPlayer.setDataSource(inAFD.getFileDescriptor(), inAFD.getStartOffset(), inAFD.getLength());
        } catch (IllegalArgumentException e) {
            LogMgr.error("IllegalArgumentException: ", e.toString());
        } catch (IllegalStateException e) {
            LogMgr.error("IllegalStateException: ", e.toString());
        } catch (IOException e) {
            LogMgr.error("IOException: ", e.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (inAFD != null) {
                    inAFD.close();
                }
            } catch (Exception e) {
                LogMgr.error("openMediaPlayerWithAfd threw exception closing the inAFD", "");
            }
        }
    }

    private AssetFileDescriptor getAfdForMediaFileInAssetsFolder(String inFilename) {
        AssetFileDescriptor afd = null;
        try {
            AssetManager assetMgr = getAssets();
            // Only top-level asset names are listed. The first one containing the filename,
            // ignoring case, wins, so "intro" also matches "Intro.mp3". Null comes back when
            // nothing matches or any step throws.
            String[] assetNames = assetMgr.list("");

            for (String assetName : assetNames) {
                if (assetName.toLowerCase().contains(inFilename.toLowerCase())) {
                    afd = assetMgr.openFd(assetName);
                    break;
                }
            }
        } catch (Exception e) {
            LogMgr.error("Exception in getAfdForMediaFileInAssetsFolder()", e.toString());
        }

        return afd;
    }

    protected MediaPlayer getNewMediaPlayer() {
        // Every callback goes to this service, which therefore owns all state changes of the
        // player.
        MediaPlayer mediaPlayer = new MediaPlayer();

		/* Make sure the media player will acquire a wake-lock while
         *	playing. If we don't do that, the CPU might go to sleep while the
		 *	song is playing, causing playback to stop.
		 */
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);

        return mediaPlayer;
    }

    private String getFilenameOnlyFromPath(String inPath) {
        // Keeps everything after the last slash: "a/b/c.mp3" gives "c.mp3". With no slash the
        // index is -1 + 1 = 0, so the whole string is kept.
        return inPath.substring(inPath.lastIndexOf("/") + 1, inPath.length());
    }

    private Uri getUriForResourceInRawFolder(String inMusicFileNoExtension) {
        // An identifier of 0 means no raw resource has that name, so null is returned and the
        // caller tries files next.
        int resourceId = getResources().getIdentifier(inMusicFileNoExtension, "raw", getPackageName());
        return (resourceId == 0 ? null : Uri.parse(AppResource.getAndroidResourcePath() + "/" + Integer.toString(resourceId)));
    }

    @Deprecated
    private void initMediaPlayer(String inUrl) {

        if (mMediaPlayer != null) {
            releaseAudio();
        }
        mMediaPlayer = new MediaPlayer();

        mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnBufferingUpdateListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);

        try {
            mMediaPlayer.setDataSource(inUrl);

            mMediaPlayer.prepareAsync();
        } catch (Exception e) {
            releaseAudio();
            LogMgr.error(TAG, e);
        }
    }

    private Message getDefaultMsg(boolean inHasBundle) {
        // Taken from the shared Message pool; a bundle is attached only on request, and every
        // caller in this class asks for none.
        Message msg = Message.obtain();

        if (inHasBundle) {
            Bundle bundle = new Bundle();
            msg.setData(bundle);
        }
        return msg;
    }

    protected void getAudioFocus() {
        // An explicit play overrides any earlier focus-driven pause, so the flag is cleared before
        // requesting focus.
        mIsPausedByAudioListener = false;
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        am.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    protected void releaseAudioFocus() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(this);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The null check skips a callback that arrives after releaseAudio. The flag is set after
        // resumeAudio, so the first report past one second sends ready and started.
        if (mMediaPlayer != null) {
            resumeAudio();

            mIsPrepared = true;
        }
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            // Volume is always restored on gain; playback is restarted only if a focus loss paused
            // it.
            case AudioManager.AUDIOFOCUS_GAIN: {
                // resume playback
                if (mMediaPlayer != null) {
                    if (!mMediaPlayer.isPlaying() && mIsPausedByAudioListener) {
                        mIsPausedByAudioListener = false;
                        resumeAudio();
                    }
                    mMediaPlayer.setVolume(1.0f, 1.0f);
                }
                break;
            }

            // Permanent loss fully releases the player; resumeAudio can later rebuild it from
            // mActiveAudioUrl.
            case AudioManager.AUDIOFOCUS_LOSS: {
                // Lost focus for an unbounded amount of time: stop playback and release media player
                releaseAudio();
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK: {
                // Lost focus for a short time, but its ok to keep playing
                // at an attenuated level
                if (mMediaPlayer != null) {
                    // Playback continues at one tenth volume; the flag is still set, so the later
                    // focus gain restores full volume.
                    if (mMediaPlayer.isPlaying()) {
                        mIsPausedByAudioListener = true;
                        mMediaPlayer.setVolume(0.1f, 0.1f);
                    }
                }
                break;
            }

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT: {
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    mIsPausedByAudioListener = true;
                    pauseAudio();
                }
                break;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player may already be gone if the error came during teardown; the client is told of
        // the error either way.
        if (mMediaPlayer != null) {
            releaseAudio();
        }
        // Any what other than MEDIA_ERROR_UNKNOWN is logged under this default name.
        String whatName = "MEDIA_ERROR_SERVER_DIED";

        sendError();
        LogMgr.warn(TAG, "Can't play Audio Source:" + mActiveAudioUrl + "" +
                "If it's a URL, make sure that you can open and listen to this on the browser.");

        if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            whatName = "MEDIA_ERROR_UNKNOWN";
        }

        // Maps the extra code to a name for the log line.
        String extraMessage = parseExtraMessage(extra);

        LogMgr.error(TAG, " Additional information = [What: " + whatName + " ] [Extra: " + extraMessage + "]");

        // Returning true marks the error as handled so the completion listener is not called
        return true;
    }

    private String parseExtraMessage(int extra) {
        String extraMessage = "N/A";

        // Only four known codes get names; any other extra, including 0, logs as "N/A".
        switch (extra) {
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                extraMessage = "MEDIA_ERROR_TIMED_OUT";
                break;
            case MediaPlayer.MEDIA_ERROR_IO:
                extraMessage = "MEDIA_ERROR_IO";
                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:
                extraMessage = "MEDIA_ERROR_MALFORMED";
                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                extraMessage = "MEDIA_ERROR_UNSUPPORTED";
                break;
        }

        return extraMessage;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The client hears of completion before the release reports, so it sees completed, then
        // the final position, not-ready and paused.
        sendPlayBackCompleted();
        releaseAudio();

        // When the app is in the background, finishing playback starts the app's close timer.
        if (AppResource.getInstance().isAppPaused()) {
            AppResource.getInstance().startAppCloseTimerTask();
        }
    }
}
