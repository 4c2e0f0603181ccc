/*
 * Drives the startup screen: it reads launch extras, shows a splash image and runs the launch
 * decision on a background thread, while a main-thread Handler turns status messages into text,
 * dialogs and the final launch. onResume starts run() on a new thread, after an expiry check on
 * ad-hoc builds. run() either passes the handler to AppResource.startApp, finishes over an app
 * that is already loaded, or posts FINISHED. FINISHED waits out the launch delay and then queues
 * LAUNCH, and launchApp fires the firstUse, afterUpdate and launch events, sometimes only after a
 * push permission dialog. Fields such as mDialog, mDelayLaunch and mAdTookOver are shared between
 * lifecycle callbacks and handler messages.
 */
package com.elrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevio.managers.DictMgr;
import com.elrevio.managers.DownloadMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.App;
import com.elrevio.other.c2dm.PushNotificationManager;
import com.elrevio.permissions.ESPermissionsHelper;
import com.elrevio.services.AppAudioService;
import com.elrevio.thirdparty.ai.AIManager;
import com.elrevio.thirdparty.urbanairship.UrbanAirshipWrapper;
import com.elrevio.util.ConnectionChangeReceiver;
import com.elrevio.util.LauncherUtils;
import com.elrevio.util.MemoryStatus;
import com.elrevio.util.TemplateExpander;
import com.elrevio.util.Util;

import java.io.InputStream;
import java.util.Date;

import org.apache.http.impl.cookie.DateUtils;

/**
 * Startup screen.
 * Starts the app and shows update and download status.
 */
public class SplashScreenActivity extends Activity implements Runnable, ActivityCompat.OnRequestPermissionsResultCallback {
	private static final String TAG = SplashScreenActivity.class.getSimpleName();

	/**
	 * Intent extra key, read as a boolean in onCreate to mark a restart after the expansion
	 * download; the string is the key itself, not the flag's value.
	 */
	public static final String EXTERNAL_OBB_DOWNLOAD_COMPLETED = "yes";
	
	/**
	 * Handler message codes; handleMessage dispatches on msg.what, and any code not listed there
	 * falls through to the status-text branch, so new codes must not collide with these.
	 */
	public static final int SET_VERSION = 52;
	public static final int EXTERNAL_OBB_DOWNLOAD_ERROR = 53;
	public static final int EXTERNAL_OBB_DOWNLOAD = 54;
	public static final int EXTERNAL_OBB_DOWNLOAD_COMPLETE = 55;
	public static final int START_APP = 56;
	public static final int DISPLAY_AD = 50;
	public static final int DISPLAY_LOADING = 51;
	/**
	 * SQL_UPDATE_FAIL and REQUIRED_DOWNLOAD_FAIL are also passed as alert codes to
	 * alertViewDelegate after an alert is dismissed.
	 */
	public static final int SQL_UPDATE_FAIL = 7;	
	public static final int SQL_UPDATE_OUT_OF_SPACE = 71;
	public static final int REQUIRED_DOWNLOAD_FAIL = 81;
	public static final int REQUIRED_UPDATE_OUT_OF_SPACE = 82;
	public static final int NO_INTERNET = 83;
	
	/**
	 * Result codes compared against resultCode in onActivityResult; they are not message codes.
	 */
	public static final int EXPANSION_FAILED = 2600;
	public static final int EXPANSION_SUCCESS = 2601;
	public static final int FINISHED = 9;
	/**
	 * Private code queued by the FINISHED branch; handling it runs launchApp.
	 */
	private static final int LAUNCH = 66;
	
	/**
	 * MESSAGE and MSG hold the same bundle key, used for status text and download error text.
	 */
	public static final String MESSAGE = "msg";
	public static final String MSG = "msg";
	public static final String TITLE = "title";
	/**
	 * Dialog ids handled in onCreateDialog; any other id is built by appViewWrapper.
	 */
	public static final int PUSH_DIALOG = 12309;
	public static final int PUSH_URBAN_AIRSHIP = 12310;
	public static final int PUSH_MISSING_CTDM_DIALOG = 12319;
    /**
     * Created lazily in onCreateDialog, onResume and onKeyDown; onPause and the switch-view
     * accessors use it without a null check, so they rely on one of those having run first.
     */
    private AppViewWrapper appViewWrapper;
	
	/**
	 * -1 means no start time; the FINISHED branch then keeps mDelayLaunchTime unchanged.
	 */
	private long mStartTime = -1;
	/**
	 * Milliseconds between handling FINISHED and queuing LAUNCH.
	 */
	private long mDelayLaunchTime = 1000;
	/**
	 * While true, FINISHED is re-queued every second instead of launching; onResume clears it
	 * after an ad took over.
	 */
	private boolean mDelayLaunch = false;
	/**
	 * Passed to startActivityForResult for the downloader activity; stays 0 unless set elsewhere.
	 */
	private int requestCode;
	/**
	 * Set from the intent extra; makes run() start the app even when the launch status is no
	 * longer NOT_STARTED. Only the third branch of run() clears it.
	 */
	private boolean mExpansionDownloadRestart;
	/**
	 * Push payload from the launch intent; run() copies it into DictMgr once, then clears the
	 * message.
	 */
	private String pushNotificationMsg;
	private String pushNotificationJson;
	/**
	 * The alert currently shown; onPause dismisses it, onResume shows it again, and button
	 * handlers set it to null.
	 */
	private AlertDialog mDialog;
	/**
	 * Block id from a widget launch; handleEvent taps that block once, on the launch event.
	 */
	private String mWidgetBlockIdLaunch;
	private String mVersionNumber = "";
    private boolean mAdTookOver;
	private OrientationEventListener mOrientationEventListener;
	/**
	 * Counts REQUIRED_DOWNLOAD_FAIL messages; the fourth failure switches from a retry alert to an
	 * exit alert.
	 */
	private int mRequiredDownloadFailCounter;
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with onStop so the push wrapper is told when this activity becomes visible and
		// hidden.
		UrbanAirshipWrapper.getInstance().onStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		UrbanAirshipWrapper.getInstance().onStop(this);
	}


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			pushNotificationMsg = extras.getString("pushNotificationEvent");
			pushNotificationJson = extras.getString("_pushNotificationJson");
			mExpansionDownloadRestart = extras.getBoolean(EXTERNAL_OBB_DOWNLOAD_COMPLETED);
			// Clear pending notifications
			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    	nm.cancel(LauncherUtils.NOTIFICATION_ID);
	    	nm.cancel(DownloadMgr.NOTIFICATION_PROGRESS_DOWNLOAD_ID);
	    	// The id is this string's hashCode, so it only matches a notification posted under
	    	// that same derived id.
	    	nm.cancel("DownloadNotification".hashCode());
	    	// The audio notification is cancelled only when the launch came from the audio
	    	// service's notification and the playbackSpeed property, after zeroIfNotValid, is 0.
	    	if(extras.containsKey("notificationFromKey")
		    			&& extras.getString("notificationFromKey").equals(AppAudioService.TAG) 
		    			&& Util.zeroIfNotValid(TemplateExpander.prop("app/audio/playbackSpeed")) == 0) {
		    	nm.cancel(AppAudioService.NOTIFICATION_ID);
		    }
			mWidgetBlockIdLaunch = extras.getString("widgetBlockId");
		}

		setContentView(R.layout.splash_screen_layout);
        ImageView splashImage = (ImageView) findViewById(R.id.splash_img);
		// Tablets are locked to landscape only when a tablet_splash drawable exists; getResourceId
		// returns 0 when it is missing, and the layout's own image then stays.
		if (Util.isTablet()) {
			int resId = AppResource.getInstance().getResourceId("drawable", "tablet_splash");
	        if (resId != 0) {
	        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            splashImage.setImageResource(resId);
	        }
		} else {
			int resId = AppResource.getInstance().getResourceId("drawable", "splash");
	        if (resId != 0) {
	            splashImage.setImageResource(resId);
	        }
		}

        // Falls back to "N/A" when building a WebView throws; DictMgr receives a User-agent value
        // either way.
        String userAgent = "N/A";
        try {
            userAgent = new WebView(this).getSettings().getUserAgentString();
        } catch (AndroidRuntimeException are) {
            LogMgr.error(TAG, "Could not set user agent. Is webview available?");
        }

        DictMgr.getInstance().setDictValue("User-agent", userAgent);

        // Get, and cache, version name.
		try {
			// mVersionNumber stays "" when the package lookup fails.
			mVersionNumber = this.getPackageManager ().getPackageInfo (this.getPackageName (), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace ();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)  {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		ESPermissionsHelper.onRequestPermissionsResultHelper(requestCode, permissions, grantResults);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The listener is dropped on pause and rebuilt in onResume, so orientation sensor events
		// stop while the screen is hidden.
		if (mOrientationEventListener != null) {
			mOrientationEventListener.disable();
			mOrientationEventListener = null;
		}
		// Dismissed but not cleared, so onResume can show the same dialog again.
		if (mDialog != null) {
			mDialog.dismiss();
		}
		appViewWrapper.onPause(this);

	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;
		switch (id) { 
		case PUSH_DIALOG:
			// Reached through showDialog, which this class calls only from safeShowDialog.
			dialog = PushNotificationManager.displayPushConfirmationDialog(this);
			break;
		case PUSH_URBAN_AIRSHIP:
			dialog = UrbanAirshipWrapper.getInstance().displayPushConfirmationDialog(this);
			break;
		case PUSH_MISSING_CTDM_DIALOG:
			dialog = PushNotificationManager.displayPushMissingEmailDialog(this);
			break;
		default:
            if(appViewWrapper == null) {
                appViewWrapper = new AppViewWrapper();
            }
            dialog = appViewWrapper.onCreateDialog(id);
		}
		return dialog;

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilds the listener that onPause dropped; it is enabled only when the device can
		// report orientation.
		initOrientationListener();
		if(mOrientationEventListener.canDetectOrientation()){
			mOrientationEventListener.enable();
		}
        // Created here as well because onPause calls appViewWrapper without a null check.
        if (appViewWrapper == null) {
            appViewWrapper = new AppViewWrapper();
        }
        appViewWrapper.onResume(this);

		if (mDialog != null) {
			mDialog.show();
		}
		// When an ad took over, resuming neither starts the launch thread again nor starts the
		// animation again. It only lifts the launch delay so a pending FINISHED can go through.
		if (mAdTookOver) {
			mAdTookOver = false;
			mDelayLaunch = false;
		} else {
			// On ad-hoc builds the expiry check gates the launch thread. For example, 25 days
			// elapsed shows a dialog saying 5 days are left and starts the thread on Okay; 31 days
			// shows an exit dialog and never starts it; -1 (no date or a read failure) starts it
			// at once.
			if(AppResource.getInstance().isAdHocBuild()){
				findViewById(R.id.splash_text_banner).setVisibility(View.VISIBLE); 
				
				long adhocDiffInDays = getAdhocDiffInDays();
				
				if (adhocDiffInDays > -1){
					((TextView) findViewById(R.id.splash_daysleft)).setText(String.format("%d days until expiration",(30 - (adhocDiffInDays == -1 ? 0 : adhocDiffInDays))));
				}
				if(adhocDiffInDays > 30){
					showAlertExitMsg(R.string.adhoc_license_expired);
				} else if(adhocDiffInDays >20){
					mDialog = new AlertDialog.Builder(this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage("This is a test app build and will expire in " + (30-adhocDiffInDays) + " days")
					.setNegativeButton("Okay", new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			dialog.cancel();
			    			mDialog = null;
			    			new Thread(SplashScreenActivity.this).start();
			    		}
			    	}).create();
					mDialog.setCancelable(false);
					mDialog.show();
				} else {
					new Thread(this).start();
				}
			} else {
				new Thread(this).start();
			}
			
			// AnimationRoutine runs on the UI thread 500 ms after resume.
			handler.postDelayed(new AnimationRoutine(), 500);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results from the downloader activity become handler messages, so they reach the same
		// branches as in-app downloads through DownloadMgr.
		if (resultCode == EXPANSION_SUCCESS) {
			Message msg = new Message();
			msg.what = EXTERNAL_OBB_DOWNLOAD_COMPLETE;
			handler.sendMessage(msg);
		} else if (resultCode == EXPANSION_FAILED) {
			Message msg = new Message();
			msg.what = EXTERNAL_OBB_DOWNLOAD_ERROR;
			handler.sendMessage(msg);
			LogMgr.error(TAG, String.format("Download of Expansion File failed"));
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Runs on a plain background thread, decides what to do and delegates. mLaunchStatus turns
	 * RUNNING before startApp, so repeated resumes start the app only once. Branch one covers a
	 * launch already flagged. Branch two covers an app already loaded: with no history and arrival
	 * via back it quits through FINISHED, otherwise it passes any push data on and finishes so the
	 * existing app screen shows. Branch three covers a first start or a restart after the
	 * expansion download.
	 */
	public void run() {
		AppResource appResourceInstance = AppResource.getInstance();
		if (appResourceInstance.isLaunch()) {
			if (mExpansionDownloadRestart || appResourceInstance.mLaunchStatus == AppResource.LaunchStatus.NOT_STARTED) {
				appResourceInstance.mLaunchStatus = AppResource.LaunchStatus.RUNNING;
				AppResource.getInstance().startApp(this, handler);
			}
		} else if (!mExpansionDownloadRestart && appResourceInstance.getApp() != null) {
			if (!appResourceInstance.hasHistory() && appResourceInstance.isFromBackButton()){
				handler.sendEmptyMessage(FINISHED);

			} else {
				if (pushNotificationMsg != null) {
                    // The push payload is copied before finish() so the running app can read it
                    // from DictMgr.
                    appResourceInstance.setHasPushEvent(true);
                    DictMgr.getInstance().setDictValue("_pushNotificationMsg", pushNotificationMsg);
					DictMgr.getInstance().setDictValue("_pushNotificationJson", pushNotificationJson);
					// Cleared so a later resume does not post the same push event again.
					pushNotificationMsg = null;
				}
				finish();
			}
		} else if (mExpansionDownloadRestart || appResourceInstance.mLaunchStatus == AppResource.LaunchStatus.NOT_STARTED) {
			// The restart flag is used up here, so the next run goes through the normal status
			// checks.
			mExpansionDownloadRestart = false;
			appResourceInstance.mLaunchStatus = AppResource.LaunchStatus.RUNNING;
			// History is cleared before a fresh start so stale screens are not restored.
			AppResource.getInstance().clearHistory();
			AppResource.getInstance().startApp(this, handler);				
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
        // A single back press opens the exit dialog; repeats from holding the key are still
        // consumed so nothing else happens. Other keys get the default handling.
        if (KeyEvent.KEYCODE_BACK==keyCode) {
            //if we hold down back, do nothing!
            if (event.getRepeatCount() <= 0) {
                if(appViewWrapper == null) {
                    appViewWrapper = new AppViewWrapper();
                }
                appViewWrapper.showExitDialog(this);
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
		return handled;
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread and
	 * background code such as run() and startApp can post to it.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == DISPLAY_LOADING) {
				Bundle data = msg.getData();
				displayLoadingNotification(data.getInt("updateNoticePosition"));
			} else if (msg.what == FINISHED) {
				// FINISHED is the signal that loading is done; launching waits while mDelayLaunch
				// is true.
				if (mDelayLaunch) {
					// retry finishing later while launch is delayed
					handler.removeMessages(FINISHED);
					handler.sendEmptyMessageDelayed(FINISHED, 1000);
				} else {
					if (mStartTime > 0) {
						// Example: started at t, now t+2000 gives timeDiff 3000, so LAUNCH waits
						// 3000 ms to fill a 5 second splash; once 5 seconds have passed, timeDiff
						// is 0 or less and the previous delay (1000 by default) is used.
						long timeDiff = (mStartTime + 5000) - System.currentTimeMillis();
						if (timeDiff > 0) {
							mDelayLaunchTime = timeDiff;
						}
					}
					postDelayed(new Runnable() {
						public void run() {
							// Skips posting when a LAUNCH is already queued, so two FINISHED
							// messages in the same window do not launch twice.
							if (!handler.hasMessages(LAUNCH)) {
								handler.sendEmptyMessage(LAUNCH);
							}
						}
					}, mDelayLaunchTime);
                    // Cleared so onResume does not show an old dialog again.
                    mDialog = null;
				}
			} else if (msg.what == LAUNCH) {
				launchApp();
			} else if (msg.what == REQUIRED_UPDATE_OUT_OF_SPACE) {
	    		showAlertExitMsg(R.string.required_download_out_of_space);
	    	} else if (msg.what == SQL_UPDATE_OUT_OF_SPACE) {
	    		// Dismissible alert; after OK, SQL_UPDATE_FAIL is passed on to alertViewDelegate.
	    		showAlertMsg(R.string.sql_update_out_of_space, SQL_UPDATE_FAIL);
	    	} else if (msg.what == NO_INTERNET) {
	    		showAlertExitMsg(R.string.no_network_failed_message);
	    	} else if (msg.what == EXTERNAL_OBB_DOWNLOAD_ERROR) {
	    		// Posts a failure notification whose intent reopens this screen, then exits the
	    		// app.
	    		String errorMsg = msg.getData().getString(MESSAGE);
	    		Intent intent = DownloadMgr.getSplashIntentPostDownload(SplashScreenActivity.this);
				final String title = SplashScreenActivity.this.getString(R.string.notificationDownloadFailedTitle);
				LauncherUtils.generateNotification(intent, SplashScreenActivity.this, title, errorMsg, 0, null, false, true);
				AppResource.exitApp();
	    	} else if (msg.what == EXTERNAL_OBB_DOWNLOAD_COMPLETE) {
				// Ad-hoc builds also get a completion notification carrying the restart flag.
				if (AppResource.getInstance().isAdHocBuild()) {
					Intent intent = DownloadMgr.getSplashIntentPostDownload(SplashScreenActivity.this);
		    		intent.putExtra(EXTERNAL_OBB_DOWNLOAD_COMPLETED, true);
					final String notificationMsg = SplashScreenActivity.this.getString(R.string.notificationDownloadCompleteMsg);
					final String title = SplashScreenActivity.this.getString(R.string.notificationDownloadCompleteTitle);
					LauncherUtils.generateNotification(intent, SplashScreenActivity.this, title, notificationMsg, 0, null, false, true);
				}
				// The restart dialog is shown only when an app model is loaded; its button
				// restarts this screen with the flag set, so run() takes the restart path.
				if (AppResource.getInstance().getApp() != null) {
				AlertDialog dialog = new AlertDialog.Builder(SplashScreenActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
		    	.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setMessage(SplashScreenActivity.this.getString(R.string.downloadCompletedAlertMsg))
		    	.setPositiveButton(SplashScreenActivity.this.getString(R.string.downloadCompletedAlertButton), new DialogInterface.OnClickListener() {
		    		public void onClick(DialogInterface dialog, int whichButton) {
		    			dialog.cancel();
		    			Intent intent = DownloadMgr.getSplashIntentPostDownload(SplashScreenActivity.this);
		    			intent.putExtra(EXTERNAL_OBB_DOWNLOAD_COMPLETED, true);
		    			startActivity(intent);	  
		    			finish();
		    		}
		    	}).create();
				dialog.setCancelable(false);
				dialog.show();
				}
	    	} else if (msg.what == START_APP) {
	    		// With storage unmounted, AI devices retry START_APP every 500 ms and other
	    		// devices do nothing. Otherwise startApp runs on a new thread, and any exception
	    		// is reported as REQUIRED_UPDATE_OUT_OF_SPACE.
	    		if (!AppResource.getInstance().isSDCardMounted()) {
					if (AIManager.isAiDevice()) {
						Message message = new Message();
						message.what = START_APP;
						handler.sendMessageDelayed(message, 500);
					}
				} else {
					new Thread(new Runnable() {
    					public void run() {
    						try {
    							AppResource.getInstance().startApp(SplashScreenActivity.this, handler);
    						} catch (Exception e) {
    							handler.sendEmptyMessage(REQUIRED_UPDATE_OUT_OF_SPACE);
    						} 
    					}
                    }).start();
				}
	    	} else if (msg.what == EXTERNAL_OBB_DOWNLOAD) {
	    		if (!AppResource.getInstance().isSDCardMounted()) {
					if (AIManager.isAiDevice()) {
						Message message = new Message();
						message.what = START_APP;
						handler.sendMessageDelayed(message, 500);
					} else {
						showAlertExitMsg(R.string.expansionExternalStorageRequired);
					}
				} else {
					boolean isPatchDownload;
					// arg1 of 1 marks a patch download; any other value means the base expansion
					// file.
					if (msg.arg1 == 1) {
						isPatchDownload = true;
					} else {
						isPatchDownload = false;
					}
					String alertMsg;
					if (isPatchDownload) {
						alertMsg = getString(R.string.downloadPatchAlertMsg);
					} else {
						// For the base file, free external space is compared with the expansion
						// size; when the size is larger, an exit alert naming the formatted size
						// is shown and no download dialog follows.
						float size = AppResource.getInstance().getApp().getExpansionBaseSize();
						String formattedDownloadSize = MemoryStatus.formatSize(size);
						
						double sdAvailSize = MemoryStatus.getAvailableExternalMemorySize();
						if (sdAvailSize < AppResource.getInstance().getApp().getExpansionBaseSize()){
							SplashScreenActivity.this.showAlertExitMsg(String.format(
                                    getString(R.string.expansionExternalNoSpace), formattedDownloadSize));
							return;
						}
						
						alertMsg = String.format("%s %s", getString(R.string.downloadAlertMsg), formattedDownloadSize);
					}
					final boolean isPatch = isPatchDownload;
					AlertDialog dialog = new AlertDialog.Builder(SplashScreenActivity.this,AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(alertMsg)
					.setNegativeButton("Exit App", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							AppResource.exitApp();
						}
					})
					.setPositiveButton(getString(R.string.downloadText), new DialogInterface.OnClickListener() {
			    		public void onClick(DialogInterface dialog, int whichButton) {
			    			dialog.cancel();
			    			TextView msgView = (TextView) findViewById(R.id.splash_loading_msg);
							msgView.setText(getString(R.string.notificationDownloadingMsg));
							// Ad-hoc builds download in process, with DownloadMgr reporting to
							// this handler; other builds start ESDownloaderActivity, whose result
							// arrives in onActivityResult.
							if (AppResource.getInstance().isAdHocBuild()) {
								if(!MemoryStatus.externalMemoryAvailable()){
									showAlertExitMsg(getString(R.string.expansionExternalStorageRequired));
								} else {
									DownloadMgr mgr = new DownloadMgr(SplashScreenActivity.this, handler);
			    		    		mgr.downloadObb(isPatch);
								}
			    			} else {
				    			Intent intent = new Intent(SplashScreenActivity.this, ESDownloaderActivity.class);
				    			startActivityForResult(intent, requestCode);
			    			}
			    		}
			    	}).create();
					dialog.setCancelable(false);
					dialog.show();
				}
			} else if (msg.what == SET_VERSION) {
				// The version banner is hidden only when the app hides its version and the build
				// is not ad-hoc, because ad-hoc builds also show the days left in that banner.
				if (AppResource.getInstance().getApp().doesHideVersion() && !AppResource.getInstance().isAdHocBuild()) {
					findViewById(R.id.splash_text_banner).setVisibility(View.GONE);
				} else {
					findViewById(R.id.splash_text_banner).setVisibility(View.VISIBLE);
					TextView tv = (TextView) findViewById(R.id.splash_version);
					tv.setText(TemplateExpander.sys("version"));
				}
			} else if (msg.what == REQUIRED_DOWNLOAD_FAIL) {
				// Failures 1 to 3 show a retry alert that passes REQUIRED_DOWNLOAD_FAIL to
				// alertViewDelegate; the fourth shows the exit alert.
				mRequiredDownloadFailCounter++;
				if (mRequiredDownloadFailCounter < 4) {
					showAlertMsg(R.string.required_download_failed_message, REQUIRED_DOWNLOAD_FAIL);
				} else {
					showAlertExitMsg(R.string.required_download_limit_failed_message);
				}
			} else {
				// Any other code is status text, with the title on its own line when present; for
				// example TITLE "Updating" and MESSAGE "50%" display as "Updating\n50%".
				Bundle data = msg.getData();
				if (data != null) {
					TextView msgView = (TextView) findViewById(R.id.splash_loading_msg);
					msgView.setText((data.getString(TITLE) != null ? data.getString(TITLE) + "\n" : "")+ data.getString(MESSAGE));
				}
			}
		}
	};

	/**
	 * updatePos is a percentage of screen height from -100 to 100. Positive values use the top
	 * indicator with a top margin, negative values the bottom one with a bottom margin, and 0
	 * keeps the centre one. Example: height 800 and 25 give marginTop 200; -10 gives marginBottom
	 * 80.
	 */
	private void displayLoadingNotification(int updatePos) {
		// Out-of-range values return before any view changes.
		if (updatePos > 100 || updatePos < -100) {
			// sanity check
			return;
		}
		int loadingPos = R.id.loading_center;
		int marginTop = 0;
		int marginBottom = 0;
		if (updatePos > 0) {
			loadingPos = R.id.loading_top;
			marginTop = Double.valueOf((updatePos/100.0)*AppResource.getInstance().getHeight()).intValue();
			findViewById(R.id.loading_bottom).setVisibility(View.GONE);
			findViewById(R.id.loading_center).setVisibility(View.GONE);
		} else if (updatePos < 0) {
			loadingPos = R.id.loading_bottom;
			marginBottom = -1*Double.valueOf((updatePos/100.0)*AppResource.getInstance().getHeight()).intValue();
			findViewById(R.id.loading_top).setVisibility(View.GONE);
			findViewById(R.id.loading_center).setVisibility(View.GONE);
		}
		View loadingLayout = findViewById(loadingPos);
		// The centre indicator keeps the margins it has in the layout.
		if (updatePos != 0) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)loadingLayout.getLayoutParams();
			layoutParams.setMargins(0, marginTop, 0, marginBottom);
		}
		loadingLayout.setVisibility(View.VISIBLE);
		ImageView img = (ImageView) loadingLayout.findViewById(R.id.splash_loading_img);
		// The image's drawable must be an AnimationDrawable, or this cast throws.
		AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
		frameAnimation.start();

		frameAnimation.setCallback(img);
		frameAnimation.setVisible(true, true);
	}

    private void alertViewDelegate(int alertCode) {
        // Hands the alert code to AppResource once the user has dismissed the alert.
        AppResource.getInstance().alertViewDelegate(alertCode);
    }

	private void showAlertMsg(int msg, final int alertCode) {
    	// Stored in mDialog so pause and resume hide and show it. After OK, the delegate runs 100
    	// ms later on the UI thread through the splash image's post.
    	mDialog = new AlertDialog.Builder(SplashScreenActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setMessage(msg)
    	.setNegativeButton("OK", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    			mDialog = null;
    			(findViewById(R.id.splash_img)).postDelayed(new Runnable() {
    				public void run() {
    					alertViewDelegate(alertCode);
    				}
    			}, 100);	    			
    		}
    	}).create();
    	mDialog.setCancelable(false);
    	mDialog.show();
	}

	private void showAlertExitMsg(String msg) {
        // Same exit alert as the int overload, but takes ready-made text such as a formatted
        // message.
        mDialog = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setMessage(msg)
        .setNegativeButton("Close", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    			mDialog = null;
    			AppResource.exitApp();
    		}
    	}).create();
        mDialog.setCancelable(false);
    	mDialog.show();
	}


	private void showAlertExitMsg(int msg) {
		// Closing the alert always exits the app; the dialog cannot be cancelled, so Close is the
		// only way out.
		mDialog = new AlertDialog.Builder(SplashScreenActivity.this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
    	.setIcon(android.R.drawable.ic_dialog_alert)
    	.setMessage(msg)
    	.setNegativeButton("Close", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.cancel();
    			mDialog = null;
    			AppResource.exitApp();
    		}
    	}).create();
		mDialog.setCancelable(false);
		mDialog.show();
	}

	/**
	 * Runs on the UI thread from the LAUNCH message. The launch flag is set on entry and cleared
	 * once the launch event fires. It stays set while a first-time push permission dialog
	 * (PUSH_URBAN_AIRSHIP or PUSH_DIALOG) waits for an answer. A missing registration URL shows
	 * its dialog, clears the flag and returns without any launch event.
	 */
	private void launchApp() {
		AppResource appResource = AppResource.getInstance();
		appResource.setLaunch(true);

		// Set the connectivity type before the launch events below may query it.
		ConnectionChangeReceiver.setConnectivityType(this);

		// firstUse or afterUpdate fire before the launch event; any other launch type fires
		// neither.
		AppResource.AppLaunchType appLaunchType = appResource.getLaunchBehaviorDestructive();
		if (appLaunchType == AppResource.AppLaunchType.AppLaunchTypeNew) {
			handleEvent("firstUse");
		} else if (appLaunchType == AppResource.AppLaunchType.AppLaunchTypeUpdated) {
			handleEvent("afterUpdate");
		}

		App app = AppResource.getInstance().getApp();

		if (app.usesPushNotifications()) {
			if (app.getPushType() == App.PUSH_TYPE.URBANAIRSHIP) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				// The preference is written before the dialog, so the Urban Airship prompt appears
				// only on the first launch; the launch event is not fired on this path.
				if (!prefs.contains("push_notification")) {
                    prefs.edit().putBoolean("push_notification", true).commit();
					safeShowDialog(PUSH_URBAN_AIRSHIP);
				} else {
					handleEvent("launch");
                    appResource.setLaunch(false);
				}
					
				
			} else {
				if (TextUtils.isEmpty(AppResource.getInstance().getApp().getPushRegistrationUrl())) {
					safeShowDialog(PUSH_MISSING_CTDM_DIALOG);
					appResource.setLaunch(false);
					return;
				}
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
				if(!prefs.contains("push_notification")){

                    // On the first launch the project id is stored before the permission dialog;
                    // the launch event is not fired on this path.
                    prefs.edit().putString("projectID", AppResource.getInstance().getApp().getPushProjectID()).commit();

					safeShowDialog(PUSH_DIALOG);
					
				} else {
					// On later launches, a user who opted in but has no registration is
					// subscribed, and an existing registration not yet reported is sent to the
					// server.
					String registration = PushNotificationManager.getC2DMRegistrationId(this);
					if (TextUtils.isEmpty(registration)) {
						if (prefs.getBoolean("push_notification", false)) {
							PushNotificationManager.subscribeToPush(this);
						}
					} else if (!prefs.getBoolean("push_server_updated", false)){
						PushNotificationManager.registerOnServer();
					}
					handleEvent("launch");
					appResource.setLaunch(false);
				}
			}
		} else {
			handleEvent("launch");
			appResource.setLaunch(false);
		}
	}

	/**
	 * showDialog is skipped while the activity is finishing, and any exception it throws is logged
	 * instead of passed on.
	 */
	private void safeShowDialog(int code) {
		if (!isFinishing()) {
			try {
				showDialog(code);
			} catch (Exception ex) {
				LogMgr.debug(TAG, "Did we try to show an alert from the background thread?");
			}
		} else {
			LogMgr.debug(TAG, "Was finishing when we tried to show an alert.");
		}
	}

	/**
	 * On the launch event a widget-supplied block first gets a "tap" event, and the id is then
	 * cleared so this happens once. The return value comes from the app's own event handling.
	 */
	public boolean handleEvent(String eventName) {
		if (mWidgetBlockIdLaunch != null && eventName.equals("launch")) {
			if (mWidgetBlockIdLaunch != null) {
				Block block = AppResource.getInstance().getBlockWithID(mWidgetBlockIdLaunch);
				if (block != null) {
					block.handleEvent(this, "tap", null);
				}
			}
			mWidgetBlockIdLaunch = null;
		}
		return AppResource.getInstance().getApp().handleEvent(this, eventName, null);
	}

                            
	/**
	 * Delegates to appViewWrapper, which must already exist from onResume or a dialog.
	 */
	public void setSwitchViewOccurredViewId(String key) {
        appViewWrapper.setSwitchViewOccurredViewId(key);
    }

	public String getSwitchViewOccurredViewId() {
        return appViewWrapper.getSwitchViewOccurredViewId();
    }
	/**
	 * Reads up to the first 10 bytes of the asset as an MM-dd-yyyy date and returns whole days
	 * elapsed, truncated; 10 days and 5 hours gives 10. A missing asset or a parse failure returns
	 * -1, and a date more than a day ahead gives a negative count.
	 */
	private long getAdhocDiffInDays(){

		InputStream is;
		long adHocDiffInDays = -1;
		try {
			is = this.getResources().getAssets().open("adhocApp.txt");
			byte[] b = new byte[10]; 
			is.read(b);  
	        String adhocDate = new String(b);
	        if(adhocDate.length() != 0){
				String[] dateFormat = {"MM-dd-yyyy"};
				Date date = org.apache.http.impl.cookie.DateUtils.parseDate(adhocDate, dateFormat);
				adHocDiffInDays = (System.currentTimeMillis()-date.getTime())/(1000*60*60*24);  	
			}
		} catch (Exception e) {
			LogMgr.error(TAG, e);
		} 

		return adHocDiffInDays;
	}
	
	/**
	 * The listener is built once per resume cycle and writes the raw orientation in degrees into
	 * DictMgr under "_orientation".
	 */
	private void initOrientationListener() {
		if (mOrientationEventListener == null) {
			mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
			    @Override
			    public void onOrientationChanged(int orientation) {
			    	DictMgr.getInstance().setDictValue("_orientation", orientation, false);
			    }
			};
		}
	}
	/**
	 * Starts the frame animation of the splash_loading_img found from the activity's root view;
	 * that drawable must be an AnimationDrawable.
	 */
	private class AnimationRoutine implements Runnable {
        public void run() {
        	ImageView img = (ImageView) findViewById(R.id.splash_loading_img);
        	AnimationDrawable frameAnimation = (AnimationDrawable) img.getDrawable();
    		frameAnimation.start();
        }
    }
}
