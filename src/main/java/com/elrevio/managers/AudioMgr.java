package com.elrevio.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.models.other.LockScreenInfo;
import com.elrevio.other.listener.OnKeyValueChangeListener;
import com.elrevio.services.AppAudioService;
import com.elrevio.services.ZipFileContentProvider;
import com.elrevio.util.Util;
import com.es.core.expansionpacks.ExpansionPackWrapper;

public class AudioMgr {
	public static final String KEY_MESSENGER = "MESSENGER";

	private static final String TAG = AudioMgr.class.getSimpleName();

	private static AudioMgr mInstance = null;

	// This constant path forms the basis of the file path build to reference our audio assets kept in the /res/raw/ subdirectory.
	public static final String LOCAL_AUDIO_PATH = AppResource.getAndroidResourcePath() + "/raw/";

	/**
	 * The handler sets a flag just before it publishes a speed or position from the service, and
	 * the matching listener clears it and skips that one change, so a value reported by the
	 * service is not sent back to it as a command.
	 */
	protected static boolean mIgnorePlaySpeedUpdate;
	protected static boolean mIgnorePositionUpdate;

	// Audio service class started and bound by this manager
	public static final Class<? extends Service> AUDIO_SERVICE_CLASS = com.elrevio.services.AppAudioService.class;

	private AudioMgr(){
	}

	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static AudioMgr getInstance(){
		if (mInstance == null) mInstance = new AudioMgr();
		return mInstance;
	}

	@SuppressLint("HandlerLeak")
	private static Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			final Activity activity = AppResource.getInstance().getCurrentActivity();
			if (activity!=null && activity instanceof AppViewControllerActivity) {
				switch (msg.what) {
					case AppAudioService.MSG_SEND_PLAYBACK_POSITION:
						mIgnorePositionUpdate = true;
						 ((AppViewControllerActivity)activity).notifyKeyChanged("app/audio/playbackPosition", msg.arg1);
					break;
					case AppAudioService.MSG_SEND_PLAYBACK_DURATION:
						((AppViewControllerActivity)activity).notifyKeyChanged("app/audio/playbackDuration", msg.arg1);
					break;
					case AppAudioService.MSG_SEND_READY_TO_PLAY:
						((AppViewControllerActivity)activity).notifyKeyChanged("app/audio/readyToPlay", msg.arg1);
					break;
					case AppAudioService.MSG_SEND_PLAYBACK_SPEED:
						mIgnorePlaySpeedUpdate = true;
						int speed = msg.arg1;
						((AppViewControllerActivity)activity).notifyKeyChanged("app/audio/playbackSpeed", speed );
						// Speed 0 raises playbackPaused and 1 raises playbackResumed; any other
						// speed only updates the key.
						if ( speed == 0 ) {
							AppResource.getInstance().handleAppEventUsingHandler("playbackPaused");
						}
						else if ( speed == 1 ) {
							AppResource.getInstance().handleAppEventUsingHandler("playbackResumed");
						}
						break;
					case AppAudioService.MSG_SEND_PLAYBACK_COMPLETED:
						AppResource.getInstance().handleAppEventUsingHandler("playbackCompleted");
					break;
					case AppAudioService.MSG_SEND_PLAYBACK_STARTED:
						AppResource.getInstance().handleAppEventUsingHandler("playbackStarted");
					break;
					case AppAudioService.MSG_SEND_PLAYBACK_ERROR:
						AppResource.getInstance().handleAppEventUsingHandler("playbackError");
					break;
				}
			}
		}
	};

	private Messenger mMessenger = null;
	private ServiceConnection mConnection = null;

	/**
	 * Must run before changes to playbackSpeed or playbackPosition can drive the service; it also
	 * clears both flags so a stale flag cannot swallow the first real change.
	 */
	public void initListeners() {

		mIgnorePlaySpeedUpdate = mIgnorePositionUpdate = false;

		KeyValueChangeMgr.addAppLevelOnKeyValueChangeListener("app/audio/playbackSpeed", mPlaySpeedListener);
		KeyValueChangeMgr.addAppLevelOnKeyValueChangeListener("app/audio/playbackPosition", mPlayPositionListener);
	}

	@Deprecated
	public void playAudio(Activity activity, String src) {
		playAudio(activity, src, "", "");
	}

	@Deprecated
	public void playAudio(Activity activity, String audioSource, String album, String song) {
		final LockScreenInfo lockScreenInfo = new LockScreenInfo.LockScreenInfoBuilder().setAlbum(audioSource).setAlbum(album).setSong(song)
				.build();
		playAudio(activity, audioSource, lockScreenInfo);
	}

	@Deprecated
	public void playAudio(final Activity activity, final String audioSource, final LockScreenInfo lockScreenInfo) {
		// When the resolved URL equals app/audio/currentURL the track is already loaded, so only
		// speed 1.0 is sent through sendMessage, which does nothing until the service is bound;
		// otherwise a full play message goes through initAudioService and currentURL is updated.
		String audioUrl = getAudioUrl(audioSource);
		if (audioUrl != null && audioUrl.equals(KeyValueChangeMgr.getKeyValueString("app/audio/currentURL"))) {
			// We are sending a resume so no need to reinitialize
			final Message msg = getPlaySpeedMsg(1.0F);
			sendMessage(msg);
		} else {
			// lockScreenInfo must be non-null, and a non-null activity must be an
			// AppViewControllerActivity for the cast below.
			final Message msg = getPlayAudioMsg(audioUrl,lockScreenInfo.getAlbum(),lockScreenInfo.getSong(),lockScreenInfo.getArtwork());
			initAudioService(activity, msg);
			if ( activity != null) {
				((AppViewControllerActivity) activity).notifyKeyChanged("app/audio/currentURL", audioUrl);
			}
		}
	}

	@Deprecated
	public void playUnifiedAudio ( Activity activity, String audioSource, String album, String song) {
		final LockScreenInfo lockScreenInfo = new LockScreenInfo.LockScreenInfoBuilder().setAlbum(album).setSong(song).build();
		playUnifiedAudio(activity, audioSource, lockScreenInfo);
	}

	public void playUnifiedAudio(final Activity activity, final String audioSource, final LockScreenInfo lockScreenInfo )
	{
		// Same resume-or-start logic as playAudio, but the start message uses
		// MSG_PLAY_ALL_UNIFIED.
		String audioUrl = getAudioUrl(audioSource);
		if ( audioUrl != null && audioUrl.equals(KeyValueChangeMgr.getKeyValueString( "app/audio/currentURL"))) {
			// We are sending a resume so no need to reinitialize
			final Message msg = getPlaySpeedMsg(1.0F);
			sendMessage(msg);
		} else {
			final Message msg = getPlayAllAudioMsg(audioUrl,lockScreenInfo.getAlbum(),lockScreenInfo.getSong(),lockScreenInfo.getArtwork());
			initAudioService(activity, msg);
			if ( activity != null) {
				((AppViewControllerActivity) activity).notifyKeyChanged("app/audio/currentURL", audioUrl);
			}
		}
	}

	public void stopUnifiedAudio ( Activity inActivity )
	{
		// Sent through initAudioService, so a stop before any connection starts and binds the
		// service first. Setting currentURL to an empty string makes the next play of the same URL
		// start fresh instead of resuming.
		Message msg = getDefaultMsg(false);
		msg.what = AppAudioService.MSG_STOP;
		initAudioService(inActivity, msg);
		if ( inActivity != null) {
			((AppViewControllerActivity)inActivity).notifyKeyChanged("app/audio/currentURL", "");
		}
		LogMgr.info(TAG, "stop audio complete");
	}

	@Deprecated
	public void stopAudio() {
		LogMgr.info(TAG, "Stopping audio.");
		// Sent only if already bound; the service is then stopped through the application context.
		Message msg = getStopAudioMsg();
		sendMessage(msg);

		Intent i = new Intent(AppResource.getInstance(), AppAudioService.class);
		AppResource.getInstance().stopService(i);
	}

	@Deprecated
	public void stopAudio(Activity activity, String src) {
		Message msg = getStopAudioMsg();
		initAudioService(activity, msg);
	}

	/**
	 * mPlaySpeedListener passes its int key value here, widened to float, so a key change to 0
	 * sends speed 0.0.
	 */
	public void setAudioPlaySpeed(Activity activity, float playSpeed) {
		Message msg = getPlaySpeedMsg(playSpeed);
		initAudioService(activity, msg);
	}

	public void setAudioPlayPosition(Activity activity, int playPosition) {
		Message msg = getPlayPositionMsg(playPosition);
		initAudioService(activity, msg);
	}

	/**
	 * The message is dropped while mMessenger is null, that is before onServiceConnected or after
	 * onServiceDisconnected; a RemoteException is logged as a warning and not rethrown.
	 */
	protected void sendMessage(Message msg) {
		if (mMessenger != null) {
			try {
				mMessenger.send(msg);
			} catch (RemoteException ex) {
				LogMgr.warn(TAG, ex);
			}
		}
	}

	private Message getStopAudioMsg() {
		final Message msg = getDefaultMsg(false);
		msg.what = AppAudioService.MSG_STOP;
		return msg;
	}

	/**
	 * Position travels in arg1 with no bundle, while speed and play commands carry their values in
	 * a bundle.
	 */
	private Message getPlayPositionMsg(final int playPosition) {
		final Message msg = getDefaultMsg(false);
		msg.what = AppAudioService.MSG_PLAY_POSITION;
		msg.arg1 = playPosition;
		return msg;
	}

	private Message getPlaySpeedMsg(final float playSpeed) {
		final Message msg = getDefaultMsg(true);
		msg.getData().putFloat(AppAudioService.MSG_BUNDLE_KEY_PLAY_SPEED, playSpeed);
		msg.what = AppAudioService.MSG_PLAY_SPEED;
		return msg;
	}

	@Deprecated
	private Message getPlayAudioMsg(String src, String inAlbum, String inSong, String inArtwork) {
		final Message msg = getDefaultMsg(true);
		final Bundle bundle = msg.getData();
		bundle.putString(AppAudioService.MSG_BUNDLE_KEY_PLAY_URL, src);
		bundle.putString(AppAudioService.MSG_BUNDLE_KEY_PLAY_ALBUM, inAlbum);
		bundle.putString(AppAudioService.MSG_BUNDLE_KEY_PLAY_SONG, inSong);
		bundle.putString(AppAudioService.MSG_BUNDLE_KEY_PLAY_ARTWORK, inArtwork);
		msg.what = AppAudioService.MSG_PLAY_URL;
		return msg;
	}

	/**
	 * Builds the message that plays the given source; album, song and artwork configure the
	 * lock screen and notification bar media playback session.
	 */
	private Message getPlayAllAudioMsg(String src, String inAlbum, String inSong, String inArtwork) {
		final Message msg = getDefaultMsg(true);
		final Bundle bundle = msg.getData();
		bundle.putString(AppAudioService.MSG_BUNDLE_KEY_PLAY_URL, src);
		bundle.putString(AppAudioService.MSG_BUNDLE_KEY_PLAY_ALBUM, inAlbum);
		bundle.putString(AppAudioService.MSG_BUNDLE_KEY_PLAY_SONG, inSong);
		bundle.putString(AppAudioService.MSG_BUNDLE_KEY_PLAY_ARTWORK, inArtwork);
		msg.what = AppAudioService.MSG_PLAY_ALL_UNIFIED;
		return msg;
	}

	/**
	 * Takes the Message from the global pool with Message.obtain; a fresh Bundle is attached only
	 * for commands that put values in it.
	 */
	private Message getDefaultMsg(final boolean hasBundle) {
		final Message msg = Message.obtain();
		if (hasBundle) {
			final Bundle bundle = new Bundle();
			msg.setData(bundle);
		}
		return msg;
	}

	/**
	 * @return a new Messenger backed by the shared audio event handler
	 */
	public static Messenger getMessenger() {
		// Each call wraps the same static handler, so replies through any returned Messenger reach
		// that handler.
		return new Messenger(handler);
	}

	/**
	 * A null activity logs an error and the message is lost. The first call starts the service,
	 * binds it through the application context with BIND_AUTO_CREATE and holds msg until
	 * onServiceConnected; once mConnection exists, later calls send directly and are dropped while
	 * no binder is held.
	 */
	private void initAudioService(final Activity activity, final Message msg) {
		if (activity == null) {
			LogMgr.error(TAG, "Activity is blank. So can't initialize audio service");
			return;
		}
		if (mConnection == null) {
			// Set the Intent to be used for startService() and also bindService().
			final Intent intent = new Intent(activity, AUDIO_SERVICE_CLASS);

			// Make sure this service stays running after we unbind.
			activity.startService(intent);

			final Messenger messenger = new Messenger(handler);
			intent.putExtra(KEY_MESSENGER, messenger);

			mConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName className, IBinder binder) {
					// The connection with the audio service has been established;
					// talk to it through a Messenger wrapping its binder.
					mMessenger = new Messenger(binder);
					// The command that triggered the binding is sent here because mMessenger stays
					// null until the binder is wrapped.
					sendMessage(msg);
				}

				@Override
				public void onServiceDisconnected(ComponentName className) {
					// The connection with the audio service has been
					// unexpectedly lost.
					mMessenger = null;
				}
			};

			// Bind to the audio service.
			Context context = activity.getApplicationContext();
			context.bindService(intent, mConnection, android.content.Context.BIND_AUTO_CREATE);
		} else {
			sendMessage(msg);
		}
	}

	private OnKeyValueChangeListener mPlaySpeedListener = new OnKeyValueChangeListener() {

		@Override
		public void valueChanged(int speed, int previousValue) {
			if (mIgnorePlaySpeedUpdate) {
				mIgnorePlaySpeedUpdate = false;
				return;
			}
			// With no current activity, initAudioService logs an error and the new speed is not
			// sent.
			setAudioPlaySpeed(AppResource.getInstance().getCurrentActivity(), speed);
		}
	};

	private OnKeyValueChangeListener mPlayPositionListener = new OnKeyValueChangeListener() {

		@Override
		public void valueChanged(int position, int previousValue) {
			if (mIgnorePositionUpdate) {
				mIgnorePositionUpdate = false; return;
			}
			setAudioPlayPosition(AppResource.getInstance().getCurrentActivity(), position);
		}
	};

	/**
	 * Resolves a local audio path to an expansion file (.obb), expansion pack or raw resource path;
	 * other paths are returned unchanged.
	 */
	public static String getAudioUrl(String path) {
		// Null, empty and non-local paths come back unchanged. For a local path the expansion file
		// wins when the app uses one and ObbMgr holds the path, then the expansion pack, then
		// getLocalPath.
		if (!TextUtils.isEmpty(path) && Util.isLocalFileURL(path)) {
			if ( AppResource.getInstance().getApp().usesExpansionFile() && ObbMgr.getInstance().contains(path)) {
				path = String.format(ZipFileContentProvider.ZIP_FILE_CONTENT_PROVIDER, path);
			} else if ( ExpansionPackWrapper.getInstance().containsFile(path)) {
				path = ExpansionPackWrapper.getInstance().getExpansionPackContentPath(path);
			} else {
				path = getLocalPath(path);
			}
			LogMgr.debug(TAG, String.format("Audio Local Url requested %s", path));
		}
		return path;
	}

	private static String getLocalPath(String path) {
		if (path.startsWith("local_data_")) {
			path = path.replaceFirst("/", "_");
		} else if (path.startsWith("file://")) {
			return path.replace("file://", "");
		}
		// Drops everything from the last dot on, since raw resources are named without an
		// extension. A path with no dot is kept whole.
		return LOCAL_AUDIO_PATH + path.replaceFirst("\\.[^.]*$", "");
	}
}
