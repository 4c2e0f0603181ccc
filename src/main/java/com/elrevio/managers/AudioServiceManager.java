package com.elrevio.managers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.elrevio.AppResource;
import com.elrevio.services.AudioPlayService;

import java.util.Stack;

/**
 * Singleton that binds to AudioPlayService. It also tracks MediaPlayers created elsewhere so
 * stopAllAudioService can stop them too.
 */
public class AudioServiceManager {
	private static AudioServiceManager mInstance = null;

	private static final String TAG = AudioServiceManager.class.getSimpleName();

	private AudioPlayService mService = null; // The started service reference
	private AudioPlayService.AudioServiceBinder mBinder = null; // The binder associated with audio play service

	private ServiceConnection mConnection = null;
	private Context mContext = AppResource.getInstance().getApplicationContext();
	private boolean mIsAudioServiceConnected = false;
	private Stack<MediaPlayer> mMediaPlayerStack = null; // MediaPlayer instances stack that has been registered externally


	/**
	 * Gets the instance of AudioServiceManager
	 * @return The instance of AudioServiceManager
	 */
	public static AudioServiceManager getInstance() {
		if (mInstance == null) {
			mInstance = new AudioServiceManager();
		}

		return mInstance;
	}


	/**
	 * Starts audio play service
	 * @param source Audio file url to stream
	 */
	public void startAudioService(final String source) {
		mContext = AppResource.getInstance().getApplicationContext();
		// The play_sounds preference defaults to true. When it is false, start and stop do
		// nothing, and pause only logs.
		boolean supportAudio = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("play_sounds", true);

		if( supportAudio == true ) {
			if(mService == null && mConnection == null) {
				final Intent intent = new Intent(mContext, AudioPlayService.class);
				// The flag is set before binding so a second call while the bind is pending does
				// not bind again. Nothing in this class clears it.
				if ( !mIsAudioServiceConnected ) {
					mIsAudioServiceConnected = true;

					mConnection = new ServiceConnection() {

						@Override
						public void onServiceDisconnected(ComponentName arg0) {
							LogMgr.info(TAG, "Service Unbound ");
						}

						@Override
						public void onServiceConnected(ComponentName name, IBinder service) {
							mBinder = (AudioPlayService.AudioServiceBinder) service;
							mService = mBinder.getService();
							// The first source plays only once the binder has arrived.
							mService.playAudioStream(source);
						}
					};

					mContext.bindService(intent, mConnection, android.content.Context.BIND_AUTO_CREATE);
					// The service is started as well as bound, so it keeps running apart from this
					// binding.
					mContext.startService(intent);
				}
			}else if (mService != null) {
				mService.playAudioStream(source);
			}
		}
	}


	/**
	 * Pauses the audio stream
	 * @param source File name of source to be paused
	 */
	public void pauseAudioService(String source) {
		// mContext is the application context, set when this manager is made.
		boolean supportAudio = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("play_sounds", true);

		if (supportAudio == true) {
			if (mService != null && mConnection != null && mIsAudioServiceConnected) {
				mService.pauseAudioStream(source);
			}
		} else {
			LogMgr.info(TAG, "AudioPlayService could not be found");
		}
	}


	/**
	 * Stop the audio stream
	 * @param source File name of source to be stopped
	 */
	public void stopAudioService(String source) {
		boolean supportAudio = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("play_sounds", true);

		if (supportAudio == true) {
			if ( mService != null && mConnection != null && mIsAudioServiceConnected) {
				mService.stopAudioStream(source);
			}
		}
	}


	/**
	 * Add media players which are not initiated by AudioServiceManager to our stack in order to use stop all audio service functionality
	 * @param inMediaPlayer An existing MediaPlayer instance which is not initiated by AudioService
	 */
	public void addExistingMediaPlayer(MediaPlayer inMediaPlayer) {

		LogMgr.info(TAG, "addExistingMediaPlayer() called.  Adding an existing MediaPlayer to our stack so we can use the STOP ALL event later");

		if (mMediaPlayerStack == null) {
			mMediaPlayerStack = new Stack<MediaPlayer>();
		}

		// The stack allows duplicates, so a player pushed twice is stopped twice.
		mMediaPlayerStack.push(inMediaPlayer);
	}


	/**
	 * Pause all audio plays
	 */
	public void pauseAllAudioService() {
		if (mService != null) {
			mService.pauseAllStreams();
		}
	}


	/**
	 * Stop all audio plays
	 */
	public void stopAllAudioService() {
		if ( mService != null ) {
			mService.stopAllStreams();
		}

		if (mMediaPlayerStack != null) {
			// Each stacked player is stopped and removed, so it is stopped by one call only and
			// must be added again for later calls.
			while (!mMediaPlayerStack.isEmpty()) {

				LogMgr.info(TAG, "stopAllAudioService() called and we're stopping an additional media player which was registered with us");

				mMediaPlayerStack.pop().stop();
			}
		}
	}

	/**
	 * Checks if audio is playing
	 *
	 * @return Audio play status
	 */
	public boolean isPlayingAudio() {
		return mService == null ? false : mService.isPlayingAudio();
	}
}
