package com.elrevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elrevio.managers.DownloadMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.ObbMgr;

import java.io.File;

/**
 * Downloads the app's expansion file (or its patch) through DownloadMgr while showing a progress
 * screen, then finishes with result SplashScreenActivity.EXPANSION_SUCCESS, or EXPANSION_FAILED
 * (the reason in the result's "msg" extra). A patch is fetched when the intent's "isPatch" extra
 * says so, or, without it, when the main expansion file is already there and a patch url is known.
 * Leaving with Back counts as a failure.
 */
public class ESDownloaderActivity extends Activity {
	private static final String TAG = ESDownloaderActivity.class.getSimpleName();

	public static final String EXTRA_IS_PATCH = "isPatch";

	private DownloadMgr mDownloadMgr;
	private boolean mDone;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == SplashScreenActivity.EXTERNAL_OBB_DOWNLOAD_COMPLETE) {
				LogMgr.info(TAG, "Expansion download complete");
				finishWithResult(SplashScreenActivity.EXPANSION_SUCCESS, null);
			} else if (msg.what == SplashScreenActivity.EXTERNAL_OBB_DOWNLOAD_ERROR) {
				String reason = msg.getData() != null ? msg.getData().getString(SplashScreenActivity.MESSAGE) : null;
				LogMgr.error(TAG, "Expansion download failed: " + reason);
				finishWithResult(SplashScreenActivity.EXPANSION_FAILED, reason);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setBackgroundColor(Color.BLACK);
		ProgressBar progress = new ProgressBar(this);
		progress.setIndeterminate(true);
		layout.addView(progress, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView message = new TextView(this);
		message.setTextColor(Color.WHITE);
		message.setGravity(Gravity.CENTER);
		message.setText(R.string.notificationDownloadingMsg);
		layout.addView(message, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(layout);

		if (savedInstanceState == null) {
			startDownload();
		}
	}

	private void startDownload() {
		try {
			ObbMgr obbMgr = ObbMgr.getInstance();
			boolean isPatch;
			if (getIntent().hasExtra(EXTRA_IS_PATCH)) {
				isPatch = getIntent().getBooleanExtra(EXTRA_IS_PATCH, false);
			} else {
				isPatch = new File(obbMgr.getLocalObbPath()).exists()
						&& !TextUtils.isEmpty(obbMgr.getPatchDownloadUrl());
			}
			String url = isPatch ? obbMgr.getPatchDownloadUrl() : obbMgr.getExpansionDownloadUrl();
			if (TextUtils.isEmpty(url)) {
				LogMgr.error(TAG, "No expansion download url");
				finishWithResult(SplashScreenActivity.EXPANSION_FAILED, "No download url");
				return;
			}
			// The application context outlives this screen, so the download receiver stays valid
			// until it reports.
			mDownloadMgr = new DownloadMgr(getApplicationContext(), mHandler);
			mDownloadMgr.downloadObb(isPatch);
			LogMgr.info(TAG, (isPatch ? "Downloading expansion patch " : "Downloading expansion file ") + url);
		} catch (Exception e) {
			LogMgr.error(TAG, "Can't start the expansion download", e);
			finishWithResult(SplashScreenActivity.EXPANSION_FAILED, e.getMessage());
		}
	}

	private void finishWithResult(int resultCode, String reason) {
		if (mDone) {
			return;
		}
		mDone = true;
		Intent data = new Intent();
		if (reason != null) {
			data.putExtra(SplashScreenActivity.MESSAGE, reason);
		}
		setResult(resultCode, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		finishWithResult(SplashScreenActivity.EXPANSION_FAILED, "Cancelled");
	}
}
