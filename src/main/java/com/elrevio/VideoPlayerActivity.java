/*
 * Builds a black full-screen frame holding one VideoView and drives playback from the player's
 * prepared, completion and error callbacks. The intent extras and the reporting context are read
 * before the view is built. The position in milliseconds is kept in mPosition: it is saved on
 * pause and across recreation, and restored by seeking once the player is prepared or resumed. Two
 * flags keep the tracking consistent: mStarted makes the start report happen once, and mEnded
 * keeps onDestroy from reporting a cancel after a normal end or an error.
 */
package com.elrevio;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elrevio.managers.AudioMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.util.Util;

/**
 * Plays the video named by the intent's "source" extra full screen, with the standard media
 * controls, and closes when it ends or fails. Local file names are resolved like audio sources
 * (expansion file, expansion packs, then the bundled raw resources); anything else is played as
 * a URL. Start, end, error and cancel (leaving before the end) are reported with the intent's
 * "Reporting Value" as the object and the view that started the video as the context.
 */
public class VideoPlayerActivity extends Activity {
	private static final String TAG = VideoPlayerActivity.class.getSimpleName();

	public static final String EXTRA_SOURCE = "source";
	public static final String EXTRA_REPORTING_VALUE = "Reporting Value";

	/**
	 * Bundle key for mPosition, so a recreated activity (for example after rotation) resumes where
	 * it was.
	 */
	private static final String STATE_POSITION = "position";

	private VideoView mVideoView;
	private String mSource;
	private String mReportingValue;
	private String mContextName;
	private int mPosition;
	/**
	 * Set by the first onPrepared only, so a re-prepare does not log a second start; onResume
	 * restarts playback only once this is true.
	 */
	private boolean mStarted;
	/**
	 * Set on completion or error, so onResume does not restart a finished video and onDestroy does
	 * not also log a cancel.
	 */
	private boolean mEnded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView below, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mSource = getIntent().getStringExtra(EXTRA_SOURCE);
		mReportingValue = Util.blankIfNull(getIntent().getStringExtra(EXTRA_REPORTING_VALUE));
		AppResource resource = AppResource.getInstance();
		mContextName = resource != null ? Util.blankIfNull(resource.getCurrentViewReportingName()) : "";
		if (savedInstanceState != null) {
			mPosition = savedInstanceState.getInt(STATE_POSITION, 0);
		}

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);
		mVideoView = new VideoView(this);
		root.addView(mVideoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		setContentView(root);

		// The empty view is shown before finishing; mStarted stays false, so nothing is tracked
		// for a missing source.
		if (TextUtils.isEmpty(mSource)) {
			LogMgr.error(TAG, "No video source given");
			finish();
			return;
		}

		MediaController controller = new MediaController(this);
		controller.setAnchorView(mVideoView);
		mVideoView.setMediaController(controller);

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// A position of 0 is a fresh start; a restored 42000 ms resumes at 42 s.
				if (mPosition > 0) {
					mVideoView.seekTo(mPosition);
				}
				mVideoView.start();
				if (!mStarted) {
					mStarted = true;
					TrackingMgr.getInstance().logVideoStart(mContextName, mReportingValue);
				}
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mEnded = true;
				TrackingMgr.getInstance().logVideoEnd(mContextName, mReportingValue, getPlaybackPosition());
				finish();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error handled, so VideoView shows no error dialog and
				// does not go on to call the completion listener, which would log an end as well.
				LogMgr.error(TAG, String.format("Can't play video %s (%d, %d)", mSource, what, extra));
				mEnded = true;
				TrackingMgr.getInstance().logVideoError(mContextName, mReportingValue, getPlaybackPosition());
				finish();
				return true;
			}
		});

		Uri uri = getVideoUri(mSource);
		LogMgr.debug(TAG, "Playing video " + uri);
		mVideoView.setVideoURI(uri);
		mVideoView.requestFocus();
	}

	/**
	 * Local file names go through the same lookup as audio; URLs only get their spaces encoded.
	 */
	static Uri getVideoUri(String source) {
		// A string that is not a local file name is treated as a URL and only has its spaces
		// encoded: "clips/a b.mp4" becomes "clips/a%20b.mp4".
		String url = source.trim();
		if (Util.isLocalFileURL(url)) {
			try {
				url = AudioMgr.getAudioUrl(url);
			} catch (Exception e) {
				// url keeps the trimmed name, which is then parsed as it is.
				LogMgr.error(TAG, "Can't resolve local video " + source, e);
			}
		} else {
			url = url.replace(" ", "%20");
		}
		return Uri.parse(url);
	}

	private int getPlaybackPosition() {
		try {
			// Player time in milliseconds; falls back to the last saved value when the view is
			// null or the player throws in its current state.
			return mVideoView != null ? mVideoView.getCurrentPosition() : mPosition;
		} catch (Exception e) {
			return mPosition;
		}
	}

	@Override
	protected void onPause() {
		if (mVideoView != null) {
			// Read before pausing so onResume and onSaveInstanceState have the latest position.
			mPosition = getPlaybackPosition();
			mVideoView.pause();
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Before the first prepare, onPrepared starts playback itself.
		if (mVideoView != null && mStarted && !mEnded) {
			if (mPosition > 0) {
				mVideoView.seekTo(mPosition);
			}
			mVideoView.start();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the value last stored by onPause (or restored); the player is not queried here.
		outState.putInt(STATE_POSITION, mPosition);
	}

	@Override
	protected void onDestroy() {
		// isFinishing separates leaving the screen from a configuration recreation. Only a
		// started, unfinished video counts as cancelled, and it is reported with the last saved
		// position.
		if (isFinishing() && mStarted && !mEnded) {
			TrackingMgr.getInstance().logVideoCancelled(mContextName, mReportingValue, mPosition);
		}
		if (mVideoView != null) {
			mVideoView.stopPlayback();
		}
		super.onDestroy();
	}
}
