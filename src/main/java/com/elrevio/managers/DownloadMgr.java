/*
 * Downloads an OBB expansion or patch file through the Android DownloadManager and reports the
 * outcome to a splash screen Handler. The constructor registers two broadcast receivers at once;
 * downloadObb then enqueues the request and stores its id in enqueue, which the completion
 * receiver uses to query the status. A successful patch also runs UpdateMgr.updateVersion before
 * the success message is sent, and both receivers are unregistered after the first completion
 * broadcast.
 */
package com.elrevio.managers;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.elrevio.SplashScreen;
import com.elrevio.SplashScreenActivity;

import java.io.File;

public class DownloadMgr{
	protected static final String TAG = DownloadMgr.class.getSimpleName();

	/**
	 * context must stay valid as the receivers' host until the download completes, since both are
	 * registered on it here.
	 */
	public DownloadMgr(Context context, Handler splashScreenHandler) {
		this.registerReceiver(context);
		this.splashScreenHandler = splashScreenHandler;
		dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	}

	public static final int NOTIFICATION_PROGRESS_DOWNLOAD_ID = 123324;
	
	/**
	 * Id of the one tracked download; each downloadObb call overwrites it, so only the latest
	 * request is reported.
	 */
	private long enqueue;
	private static Uri externalObbUrl;
	private DownloadManager dm;
	protected Handler splashScreenHandler;
	/**
	 * Static, so all instances share it; the receiver reads it to set arg1 and to decide on the
	 * version update.
	 */
	protected static boolean isPatchDownload;
	
	private void registerReceiver(Context context){
		context.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		context.registerReceiver(onNotificationClick, new IntentFilter(DownloadManager.ACTION_NOTIFICATION_CLICKED));
	}
	
	private void unRegisterReceiver(Context context) {
		context.unregisterReceiver(receiver);
		context.unregisterReceiver(onNotificationClick);
	}

	BroadcastReceiver onNotificationClick = new BroadcastReceiver() {
		public void onReceive(Context ctxt, Intent intent) {
			showDownload(ctxt);
		}
	};

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				DownloadManager.Query query = new DownloadManager.Query();
				query.setFilterById(enqueue);
				Cursor c = dm.query(query);
				// No row for the id, or a status other than successful or failed, sends nothing to
				// the splash screen.
				if (c.moveToFirst()) {
					int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
					if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
						Message msg = new Message();
						msg.what = SplashScreenActivity.EXTERNAL_OBB_DOWNLOAD_COMPLETE;
						if(isPatchDownload){
							// An arg1 of 1 marks a patch, while a full expansion download leaves
							// arg1 at 0. A failing updateVersion is only logged, and the success
							// message is still sent.
							msg.arg1=1;
							try {
								UpdateMgr.getInstance().updateVersion();
							} catch (Exception e) {
								LogMgr.error(TAG, e);
							}
						}
						splashScreenHandler.sendMessage(msg);
					} else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)) {
						columnIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
						// The failure reason is read as a string and passed to the splash screen
						// under SplashScreenActivity.MESSAGE.
						String error = c.getString(columnIndex);
						LogMgr.error(TAG, String.format("Download of Expansion OBB failed: Reason [%s]", error));
						Message msg = new Message();
						Bundle bundle = new Bundle();
						bundle.putString(SplashScreenActivity.MESSAGE, error);
						msg.setData(bundle);
						msg.what = SplashScreenActivity.EXTERNAL_OBB_DOWNLOAD_ERROR;
						splashScreenHandler.sendMessage(msg);
					}
				}
				c.close();
			}
			// Runs after every completion broadcast, whatever its id or status, removing both
			// receivers, so an instance reports at most one outcome.
			unRegisterReceiver(context);
		}
	};

	public void downloadObb(boolean isPatchDownload){
		DownloadMgr.isPatchDownload=isPatchDownload;
		// Resolve download link
		final ObbMgr mgr = ObbMgr.getInstance();

		String downloadUrl;
		if(isPatchDownload)
			downloadUrl = mgr.getPatchDownloadUrl();
		else
			downloadUrl = mgr.getExpansionDownloadUrl();
		
		String localObbPatchPath = null;
		if(isPatchDownload)
			localObbPatchPath = mgr.getLocalObbPatchPath();
		else
			localObbPatchPath = mgr.getLocalObbPath();
		
		if(isPatchDownload){
	        File file = new File(localObbPatchPath);
	        if(file.exists()){
	            file.delete();
	        }
		}

		externalObbUrl = Uri.parse("file://" + localObbPatchPath);
		final DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadUrl));
		request.setDestinationUri(externalObbUrl);	
		enqueue = dm.enqueue(request);
	}

	/**
	 * Opens the system downloads list when the user taps the download notification.
	 */
	protected void showDownload(Context context) {
		Intent i = new Intent();
		i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
		context.startActivity(i);
	}
	
	/**
	 * NEW_TASK together with CLEAR_TASK clears the existing task so the splash screen starts as
	 * its only activity; CLEAR_TASK has effect only alongside NEW_TASK.
	 */
	public static Intent getSplashIntentPostDownload(Context context) {
		Intent intent = getSplashIntent(context);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		return intent;
	}
	
	private static Intent getSplashIntent(Context context) {
		return new Intent(context, SplashScreen.class);
	}

	protected void queryStatus(final View v) {

		// Logs the tracked download's id, byte count, timestamp, local URI, status and reason at
		// warning level.
		final Cursor c = dm.query(new DownloadManager.Query().setFilterById(enqueue));
		if (c == null) {
			Log.w(getClass().getName(), "Download not found!");
		} else {
			c.moveToFirst();

			Log.w(getClass().getName(), "COLUMN_ID: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
			Log.w(getClass().getName(),
					"COLUMN_BYTES_DOWNLOADED_SO_FAR: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
			Log.w(getClass().getName(),
					"COLUMN_LAST_MODIFIED_TIMESTAMP: " + c.getLong(c.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
			Log.w(getClass().getName(), "COLUMN_LOCAL_URI: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
			Log.w(getClass().getName(), "COLUMN_STATUS: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
			Log.w(getClass().getName(), "COLUMN_REASON: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON)));
			c.close();
		}
	}

}
