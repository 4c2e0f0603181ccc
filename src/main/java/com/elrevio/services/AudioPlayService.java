/*
 * Keeps one MediaPlayer per source string in a table and plays, pauses and stops them for callers
 * that bind to this service and call its methods through the binder. playAudioStream creates a
 * player through addAudioStream when the source is new, maps local file names to content,
 * expansion-pack or raw-resource URIs, and starts playback from the prepared callback after
 * prepareAsync. A single pause flag, shared by all streams, decides whether a stopped player is
 * resumed or loaded again. Completion, stopping and onDestroy release players, and completion and
 * stopping also drop them from the table.
 */
package com.elrevio.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.R;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.ObbMgr;
import com.elrevio.thirdparty.ai.AIManager;
import com.elrevio.util.Util;
import com.es.core.expansionpacks.ExpansionPackWrapper;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Hashtable;

public class AudioPlayService extends Service
{
	private static final String CLASS_TAG = AudioPlayService.class.getSimpleName();
	/**
	 * The file name is appended with its extension removed, so "intro.mp3" becomes this path plus
	 * "intro".
	 */
	private static final String LOCAL_AUDIO_PATH = AppResource.getAndroidResourcePath() + "/raw/";
	/**
	 * Shared by every stream: pauseAudioStream sets it, and resuming or adding a stream clears it.
	 */
	private boolean mIsPaused                    = false;
	private int mCurrentPos                      = 0;
	private AudioServiceBinder mBinder           = new AudioServiceBinder();
	/**
	 * Keyed by the source string exactly as callers pass it, before any URL rewriting, and created
	 * in onCreate, which the other methods rely on.
	 */
	private Hashtable<String, MediaPlayer> mMediaPlayerMap;
	/** Players MediaPlayer.create gave already prepared, until they are first started. */
	private HashSet<MediaPlayer> mPreparedPlayers = new HashSet<MediaPlayer>();

	@Override
	public void onCreate()
	{
		super.onCreate();
		mMediaPlayerMap = new Hashtable<String, MediaPlayer>();
	}

	@Override
	public void onDestroy()
	{
		if (mMediaPlayerMap != null)
		{
			for (MediaPlayer mediaPlayer : mMediaPlayerMap.values())
			{
				mediaPlayer.release();
			}
		}
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId)
	{
	}

	public void addAudioStream(final String source)
	{
		MediaPlayer mediaPlayer = getMediaPlayer(source);

		// On completion the player is released, its entry removed under the original source, and
		// the service asked to stop itself.
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				mp.release();
				mMediaPlayerMap.remove(source);
				stopSelf();
			}
		});

		// Starts playback once prepareAsync finishes.
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				mp.start();
			}
		});

		mMediaPlayerMap.put(source, mediaPlayer);
		// A new player has nothing to resume, whatever another stream's pause left in the flag.
		mIsPaused = false;
		// The source is now in the table, so this call takes the loading branch.
		playAudioStream(source);
	}

	public void playAudioStream(String url)
	{
		if (mMediaPlayerMap.containsKey(url))
		{
			MediaPlayer mediaPlayer = mMediaPlayerMap.get(url);

			if (!mediaPlayer.isPlaying() && !mIsPaused)
			{
				try
				{
					// Fix for AI - We have exposure to the resources folder
					// We can use that instead of streaming

					if (mPreparedPlayers.remove(mediaPlayer))
						mediaPlayer.start();
					else
					{
						// Local names are resolved in order: the OBB through the zip content
						// provider, then the expansion pack, then the raw resource path.
						if (!TextUtils.isEmpty(url) && Util.isLocalFileURL(url))
						{
							if (AppResource.getInstance().getApp().usesExpansionFile() && ObbMgr.getInstance().contains(url))
								url = String.format(ZipFileContentProvider.ZIP_FILE_CONTENT_PROVIDER, url);
							else if (ExpansionPackWrapper.getInstance().containsFile(url))
								url = ExpansionPackWrapper.getInstance().getExpansionPackContentPath(url);
							else
							{
								// Workaround for local-data
								if (url.startsWith("local_data_")) url = url.replaceFirst("/", "_");
								url = LOCAL_AUDIO_PATH + url.replaceFirst("\\.[^.]*$", "");
							}

							LogMgr.debug(CLASS_TAG, "Local Path: " + url);
							// reset returns the player to its idle state, which setDataSource
							// requires.
							mediaPlayer.reset();
							mediaPlayer.setDataSource(AppResource.getInstance(), Uri.parse(url));
							LogMgr.info(CLASS_TAG, String.format("Audio Local Url requested %s", url));
						}
						else
						{
							LogMgr.info(CLASS_TAG, "Audio Url Original: " + url);
							// Only spaces are encoded, so "a b.mp3" becomes "a%20b.mp3".
							url = url.replace(" ", "%20");
							mediaPlayer.reset();
							mediaPlayer.setDataSource(AppResource.getInstance(), Uri.parse(url));
						}

						mIsPaused = false;
						// Returns at once, and the prepared listener starts playback later.
						mediaPlayer.prepareAsync();
					}
				}
				catch (Exception e)
				{
					// Exceptions from the data source or preparation are logged, and the player
					// stays in the table.
					LogMgr.error(CLASS_TAG, e);
				}
			}
			else if (mIsPaused && !mediaPlayer.isPlaying() && mCurrentPos == 0)
			{
				// Resuming clears the shared flag and continues from the paused position.
				mIsPaused = false;
				mediaPlayer.start();
			}
			else if (mIsPaused && !mediaPlayer.isPlaying() && mCurrentPos != 0)
			{
				mIsPaused = false;
				mediaPlayer.start();
			}
			else if (mediaPlayer.isPlaying())
			{
				// Stopping releases the player and removes it, so the recursive call adds a new
				// one and plays from the start.
				stopAudioStream(url);
				playAudioStream(url);
			}
		}
		else
		{
			addAudioStream(url);
		}
	}

	public void pauseAudioStream(String url)
	{
		MediaPlayer mediaPlayer = mMediaPlayerMap.get(url);

		// Only a playing player is paused.
		if (mediaPlayer != null && mediaPlayer.isPlaying())
		{
			mIsPaused = true;
			mediaPlayer.pause();
		}
	}

	public void stopAudioStream(String url)
	{
		MediaPlayer mediaPlayer = mMediaPlayerMap.get(url);

		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
			// After release the entry is removed, so the next play of this source builds a new
			// player.
			mediaPlayer.reset();
			mediaPlayer.release();
			mMediaPlayerMap.remove(url);
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	public class AudioServiceBinder extends Binder
	{
		public AudioPlayService getService()
		{
			return AudioPlayService.this;
		}
	}

	public boolean isPlaying(String source)
	{
		MediaPlayer mediaPlayer = mMediaPlayerMap.get(source);
		// An unknown source counts as not playing.
		return mediaPlayer != null ? mediaPlayer.isPlaying() : false;
	}

	public void stopAllStreams()
	{
		for (MediaPlayer mediaPlayer : mMediaPlayerMap.values())
		{
			if (mediaPlayer != null)
			{
				if (mediaPlayer.isPlaying())
					mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
			}
		}
		mMediaPlayerMap.clear();
	}

	public void pauseAllStreams()
	{
		for (String url : mMediaPlayerMap.keySet())
			pauseAudioStream(url);
	}

	private MediaPlayer getMediaPlayer(String url)
	{
		// A local file name without its extension is looked up by reflection as a field of R.raw,
		// so "intro.mp3" reads R.raw.intro. A name with no dot, or with no such field, throws, and
		// the exception is logged before falling back to a plain player.
		if (AIManager.isIris2Device())
		{
			try
			{
				if (!TextUtils.isEmpty(url) && Util.isLocalFileURL(url) && !AppResource.getInstance().getApp().usesExpansionFile())
				{
					// Workaround for local-data
					if (url.startsWith("local_data_")) url = url.replaceFirst("/", "_");
					Class resClass = R.raw.class;
					Field field = resClass.getDeclaredField(url.substring(0, url.lastIndexOf(".")));
					int resourceId = (Integer) field.get(null);
					MediaPlayer mediaPlayer = MediaPlayer.create(AppResource.getInstance().getApplicationContext(), resourceId);
					mPreparedPlayers.add(mediaPlayer);
					return mediaPlayer;
				}
			}
			catch (Exception e)
			{
				LogMgr.error(CLASS_TAG, e);
			}
		}
		return new MediaPlayer();
	}
	
	public boolean isPlayingAudio()
	{
		for (String url : mMediaPlayerMap.keySet())
		{
			MediaPlayer mediaPlayer = mMediaPlayerMap.get(url);
			// Returns at the first playing player, and false for an empty table.
			if (mediaPlayer.isPlaying())
				return true;
		}
		return false;
	}
}
