package com.elrevio;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elrevio.binder.annotations.OnEsAppStart;
import com.elrevio.datasource.DataSource;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.local.LocalQueryMgr;
import com.elrevio.managers.AudioMgr;
import com.elrevio.managers.LocationMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.ObbMgr;
import com.elrevio.managers.PowerMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.managers.UpdateMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.App;
import com.elrevio.models.other.DataSourcePath;
import com.elrevio.models.other.ESView;
import com.elrevio.models.parsers.AppParser;
import com.elrevio.models.other.scripts.Script;
import com.elrevio.util.ReflectionUtil;
import com.elrevio.util.TemplateExpander;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The application object and app-wide hub: the parsed app, the current activity, the history
 * count, folders, screen metrics, and the start of the app (startApp).
 */
public class AppResource extends Application {
	private static final String TAG = AppResource.class.getSimpleName();

	public enum LaunchStatus { NOT_STARTED, RUNNING }

	public enum AppLaunchType { AppLaunchTypeNew, AppLaunchTypeUpdated, AppLaunchTypeNormal }

	/**
	 * Set by OrientationActivity from the device's natural orientation.
	 */
	public static int DEFAULT_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	/**
	 * Set once the landscape dimensions were measured (TemplateExpander).
	 */
	public static boolean DEVICE_DIMENSIONS_SET = false;

	private static final String LAUNCH_PREFS = "ESLaunchPrefs";
	private static final String LAUNCH_VERSION = "_launchedAppVersion";
	private static final String INSTALLED_VERSION = "_installedVersionCode";
	private static final int MAX_HISTORY_STACK = 10;
	private static final long APP_CLOSE_DELAY_MS = 5 * 60 * 1000;
	/**
	 * App event raised when a view timer (view_timer_start) runs out.
	 */
	public static final String VIEW_TIMER_EVENT = "timer";

	private static AppResource sInstance;

	public volatile LaunchStatus mLaunchStatus = LaunchStatus.NOT_STARTED;

	private volatile App mApp;
	private volatile Activity mCurrentActivity;
	private final List<Activity> mActivities = new ArrayList<Activity>();
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	private int mHistoryStackCounter;
	private boolean mLaunch = true;
	private boolean mFromBackButton;
	private boolean mHasPushEvent;
	private volatile boolean mAppPaused = true;
	private boolean mAppStartClassesRun;
	private Boolean mAdHocBuild;
	private final List<Script> mPostSwitchViewScripts = new ArrayList<Script>();
	private Activity mStartActivity;
	private Handler mStartHandler;
	private boolean mPowerMgrStarted;
	private LocationMgr mLocationMgr;

	private final Runnable mViewTimer = new Runnable() {
		public void run() {
			handleViewEventUsingHandler(VIEW_TIMER_EVENT);
		}
	};

	private final Runnable mAppCloseTask = new Runnable() {
		public void run() {
			if (mAppPaused) {
				LogMgr.info(TAG, "Closing the app after idling in the background");
				exitApp();
			}
		}
	};

	public static AppResource getInstance() {
		return sInstance;
	}

	@Override
	public void onCreate() {
		sInstance = this;
		super.onCreate();
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		AudioMgr.getInstance().initListeners();
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				synchronized (mActivities) {
					mActivities.add(activity);
				}
			}

			public void onActivityStarted(Activity activity) {
			}

			public void onActivityResumed(Activity activity) {
				mCurrentActivity = activity;
				onResume();
			}

			public void onActivityPaused(Activity activity) {
				onPause();
			}

			public void onActivityStopped(Activity activity) {
			}

			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			public void onActivityDestroyed(Activity activity) {
				synchronized (mActivities) {
					mActivities.remove(activity);
				}
				if (mCurrentActivity == activity) {
					mCurrentActivity = null;
				}
			}
		});
	}

	/*** Start ***/

	/**
	 * Runs the @OnEsAppStart classes (once), parses app.json and app.xml, and reports to the splash
	 * screen's handler: SET_VERSION and DISPLAY_LOADING, then FINISHED, or EXTERNAL_OBB_DOWNLOAD
	 * when the expansion file must be fetched first (arg1 1: a newer patch of the file in place), or
	 * a status text when the app could not be read. Runs off the UI thread.
	 */
	public void startApp(Activity activity, Handler handler) {
		mStartActivity = activity;
		mStartHandler = handler;
		runAppStartClasses();
		TemplateExpander.initAndroidAdID();

		TrackingMgr.getInstance().clearReportingMgrs();
		clearDocsOfOtherInstall();
		AppParser.parseAppJson(true);
		AppParser.parseXML(this);

		App app = mApp;
		if (app == null || AppParser.hadParseError()) {
			LogMgr.error(TAG, "The app could not be read; app.xml error at line " + AppParser.getErrorLineNumber());
			mLaunchStatus = LaunchStatus.NOT_STARTED;
			Message msg = handler.obtainMessage(0);
			msg.getData().putString(SplashScreenActivity.TITLE, "The app could not be loaded.");
			msg.getData().putString(SplashScreenActivity.MESSAGE, "app.xml error at line " + AppParser.getErrorLineNumber());
			handler.sendMessage(msg);
			return;
		}

		handler.sendEmptyMessage(SplashScreenActivity.SET_VERSION);
		Message loading = handler.obtainMessage(SplashScreenActivity.DISPLAY_LOADING);
		loading.getData().putInt(App.UPDATE_NOTIFICATION_POSITION, app.getUpdateNoticePos());
		handler.sendMessage(loading);

		// The splash screen asks the user before the expansion file is downloaded.
		if (app.usesExpansionFile() && ObbMgr.getInstance().downloadObb(app, handler)) {
			return;
		}
		// With the expansion file in place, the splash screen asks before a newer patch is downloaded.
		if (app.usesExpansionFile() && new File(ObbMgr.getInstance().getLocalObbPath()).exists()) {
			ObbMgr.getInstance().checkIfNewPatchAvailable(new ObbMgr.PatchCheckListener() {
				public void hasNewPatch(boolean hasNewPatch) {
					if (hasNewPatch) {
						handler.sendMessage(handler.obtainMessage(SplashScreenActivity.EXTERNAL_OBB_DOWNLOAD, 1, 0));
					} else {
						handler.sendEmptyMessage(SplashScreenActivity.FINISHED);
					}
				}
			});
			return;
		}
		handler.sendEmptyMessage(SplashScreenActivity.FINISHED);
	}

	/**
	 * Documents (app.xml, app.json, expansion packs) kept from another installed version of the app
	 * are dropped, so an updated app starts from its own assets.
	 */
	private void clearDocsOfOtherInstall() {
		SharedPreferences prefs = getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
		int installed;
		try {
			installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return;
		}
		if (prefs.getInt(INSTALLED_VERSION, installed) != installed) {
			AppParser.clearOldDocs();
		}
		prefs.edit().putInt(INSTALLED_VERSION, installed).commit();
	}

	/**
	 * Calls each @OnEsAppStart class's static onAppStart(), higher priority first. A class that
	 * fails is logged and skipped.
	 */
	private synchronized void runAppStartClasses() {
		if (mAppStartClassesRun) {
			return;
		}
		mAppStartClassesRun = true;
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (Class<?> clazz : ReflectionUtil.getAllClassesAnnotatedWith(OnEsAppStart.class)) {
			classes.add(clazz);
		}
		Collections.sort(classes, new Comparator<Class<?>>() {
			public int compare(Class<?> a, Class<?> b) {
				return b.getAnnotation(OnEsAppStart.class).priority() - a.getAnnotation(OnEsAppStart.class).priority();
			}
		});
		for (Class<?> clazz : classes) {
			try {
				Method onAppStart = clazz.getMethod("onAppStart");
				onAppStart.invoke(null);
				LogMgr.verbose(TAG, "Ran onAppStart of " + clazz.getSimpleName());
			} catch (Exception e) {
				LogMgr.error(TAG, "onAppStart failed for " + clazz.getName(), e);
			}
		}
	}

	/**
	 * Called after the user confirmed a splash screen alert: a failed required download starts the
	 * app again, a failed content update goes on with the content in place.
	 */
	public void alertViewDelegate(int alertCode) {
		final Activity activity = mStartActivity;
		final Handler handler = mStartHandler;
		if (handler == null) {
			return;
		}
		if (alertCode == SplashScreenActivity.REQUIRED_DOWNLOAD_FAIL) {
			mLaunchStatus = LaunchStatus.RUNNING;
			new Thread(new Runnable() {
				public void run() {
					startApp(activity, handler);
				}
			}).start();
		} else if (alertCode == SplashScreenActivity.SQL_UPDATE_FAIL) {
			handler.sendEmptyMessage(SplashScreenActivity.FINISHED);
		}
	}

	/**
	 * New when no version was stored, updated when the stored one differs from the current app
	 * version, build and content version, else normal. Stores the current one, so a second call
	 * answers normal.
	 */
	public AppLaunchType getLaunchBehaviorDestructive() {
		SharedPreferences prefs = getSharedPreferences(LAUNCH_PREFS, Context.MODE_PRIVATE);
		String current = getAppVersion() + "." + getAppBuild() + "/" + UpdateMgr.getInstance().getContentVersion();
		String stored = prefs.getString(LAUNCH_VERSION, null);
		AppLaunchType type;
		if (stored == null) {
			type = AppLaunchType.AppLaunchTypeNew;
		} else if (!stored.equals(current)) {
			type = AppLaunchType.AppLaunchTypeUpdated;
		} else {
			type = AppLaunchType.AppLaunchTypeNormal;
		}
		prefs.edit().putString(LAUNCH_VERSION, current).commit();
		LogMgr.info(TAG, String.format("Launch %s (%s -> %s)", type, stored, current));
		return type;
	}

	/**
	 * Finishes every open activity and leaves the app ready to start again from the splash screen.
	 */
	public static void exitApp() {
		final AppResource instance = getInstance();
		instance.mMainHandler.removeCallbacks(instance.mViewTimer);
		instance.mMainHandler.removeCallbacks(instance.mAppCloseTask);
		TrackingMgr.getInstance().logTerminate();
		instance.clearHistory();
		instance.mLaunchStatus = LaunchStatus.NOT_STARTED;
		instance.mLaunch = true;
		instance.mCurrentActivity = null;
		instance.mMainHandler.post(new Runnable() {
			public void run() {
				List<Activity> activities;
				synchronized (instance.mActivities) {
					activities = new ArrayList<Activity>(instance.mActivities);
				}
				for (Activity activity : activities) {
					if (!activity.isFinishing()) {
						activity.finish();
					}
				}
			}
		});
	}

	/*** The app ***/

	public App getApp() {
		return mApp;
	}

	/**
	 * Builds the app from app.xml's app element and makes it the current one.
	 */
	public App getApp(HashMap<String, String> attributes) {
		mApp = new App(attributes);
		return mApp;
	}

	public String getAppVersion() {
		return mApp == null ? "" : mApp.getVersion();
	}

	public String getAppBuild() {
		return mApp == null ? "" : mApp.getBuild();
	}

	public String getAppID() {
		return mApp == null ? "" : mApp.getAppID();
	}

	public String getPushProtocol() {
		return mApp == null ? null : mApp.getPushProtocol();
	}

	public Block getBlockWithID(String blockID) {
		return (mApp == null || blockID == null) ? null : mApp.getBlockByBlockID(blockID);
	}

	/**
	 * The first app-level block with that name, or null.
	 */
	public Block getBlockWithName(String name) {
		if (mApp != null && name != null) {
			for (Block block : mApp.getBlocksByIdList()) {
				if (name.equals(block.getName())) {
					return block;
				}
			}
		}
		return null;
	}

	public ESView getViewWithId(String viewID) {
		return (mApp == null || viewID == null) ? null : mApp.getViewByViewID(viewID);
	}

	public String getViewIdByViewName(String viewName) {
		return mApp == null ? null : mApp.getViewIdByViewName(viewName);
	}

	/**
	 * The database part of a path may be a data source's id or its name.
	 */
	public static DataSource getDataSourceWithDataSourcePath(DataSourcePath path) {
		App app = getInstance().mApp;
		if (app == null || path == null || path.getDatabase() == null) {
			return null;
		}
		DataSource dataSource = app.getDataSourceByDataSourceID(path.getDatabase());
		return dataSource != null ? dataSource : app.getDataSourceByDataSourceName(path.getDatabase());
	}

	public static DataSource getDataSourceByID(String dataSourceID) {
		App app = getInstance().mApp;
		return app == null ? null : app.getDataSourceByDataSourceID(dataSourceID);
	}

	/**
	 * The query manager of the path's table, or null when the data source or table is unknown.
	 */
	public static QueryMgr getQueryMgrWithDataSourcePath(DataSourcePath path) {
		DataSource dataSource = getDataSourceWithDataSourcePath(path);
		return dataSource == null ? null : dataSource.getQueryMgr(path);
	}

	/**
	 * As getQueryMgrWithDataSourcePath, for local (SQLite) data sources only.
	 */
	public static LocalQueryMgr getLocalQueryMgrWithDataSourcePath(DataSourcePath path) {
		QueryMgr queryMgr = getQueryMgrWithDataSourcePath(path);
		return queryMgr instanceof LocalQueryMgr ? (LocalQueryMgr) queryMgr : null;
	}

	/*** Activities and events ***/

	public Activity getCurrentActivity() {
		return mCurrentActivity;
	}

	public void setCurrentActivity(Activity activity) {
		mCurrentActivity = activity;
	}

	/**
	 * Called as each view is created: PowerMgr starts with the first one (it acts on AI devices
	 * only), and location updates with the first view that handles "locationUpdateSuccess" or
	 * "locationUpdateFailure" (fixes go to _deviceLatitude, _deviceLongitude,
	 * _deviceLocationAccuracy and _deviceAddress in the dictionary).
	 */
	public void startDeviceManagers(Activity activity, ESView view) {
		if (!mPowerMgrStarted) {
			mPowerMgrStarted = true;
			PowerMgr.init();
		}
		if (mLocationMgr == null && (view.handlesEvent("locationUpdateSuccess") || view.handlesEvent("locationUpdateFailure"))) {
			mLocationMgr = new LocationMgr(activity, true);
		}
	}

	public String getCurrentViewReportingName() {
		Activity activity = mCurrentActivity;
		return activity instanceof AppViewControllerActivity ? ((AppViewControllerActivity) activity).getReportingName() : "";
	}

	/**
	 * The top-most layer's reporting name, else the view's.
	 */
	public String getCurrentLayerOrViewReportingName() {
		Activity activity = mCurrentActivity;
		return activity instanceof AppViewControllerActivity ? ((AppViewControllerActivity) activity).getCurrentLayerOrViewReportingName() : "";
	}

	/**
	 * Raises an app event on the UI thread, through the current view's activity when there is one.
	 */
	public void handleAppEventUsingHandler(final String eventName) {
		mMainHandler.post(new Runnable() {
			public void run() {
				Activity activity = mCurrentActivity;
				if (activity instanceof AppViewControllerActivity) {
					((AppViewControllerActivity) activity).handleAppEvent(eventName);
				} else if (mApp != null) {
					mApp.handleEvent(activity, eventName, null);
				}
			}
		});
	}

	/**
	 * Raises an event of the current view on the UI thread; nothing happens without a view.
	 */
	public void handleViewEventUsingHandler(final String eventName) {
		mMainHandler.post(new Runnable() {
			public void run() {
				Activity activity = mCurrentActivity;
				if (activity instanceof AppViewControllerActivity) {
					((AppViewControllerActivity) activity).handleESViewEvent(eventName);
				}
			}
		});
	}

	/**
	 * Queued by a script carrying postSwitchView; run by runPostSwitchViewScripts.
	 */
	public void addPostSwitchViewScript(Script script) {
		synchronized (mPostSwitchViewScripts) {
			mPostSwitchViewScripts.add(script);
		}
	}

	/**
	 * Runs, once, the scripts queued since the last view switch. The new view's activity calls
	 * this when it is shown.
	 */
	public void runPostSwitchViewScripts(Activity activity) {
		List<Script> scripts;
		synchronized (mPostSwitchViewScripts) {
			scripts = new ArrayList<Script>(mPostSwitchViewScripts);
			mPostSwitchViewScripts.clear();
		}
		for (Script script : scripts) {
			try {
				if (!script.execIfEnabled(activity, null)) {
					break;
				}
			} catch (Exception e) {
				LogMgr.error(TAG, "Action failed: " + script.getDescription(), e);
				break;
			}
		}
	}

	/**
	 * Raises the current view's "timer" event after that many seconds, replacing a running timer.
	 */
	public void startViewTimer(long seconds) {
		mMainHandler.removeCallbacks(mViewTimer);
		mMainHandler.postDelayed(mViewTimer, seconds * 1000);
	}

	public void cancelViewTimer() {
		mMainHandler.removeCallbacks(mViewTimer);
	}

	public void onPause() {
		mAppPaused = true;
	}

	public void onResume() {
		mAppPaused = false;
		mMainHandler.removeCallbacks(mAppCloseTask);
	}

	public boolean isAppPaused() {
		return mAppPaused;
	}

	/**
	 * Exits the app after a while in the background; coming back to it cancels this.
	 */
	public void startAppCloseTimerTask() {
		mMainHandler.removeCallbacks(mAppCloseTask);
		mMainHandler.postDelayed(mAppCloseTask, APP_CLOSE_DELAY_MS);
	}

	/*** History and launch state ***/

	public void incrementHistoryStackCounter(Activity activity) {
		mHistoryStackCounter++;
		LogMgr.verbose(TAG, String.format("History %d after %s", mHistoryStackCounter,
				activity == null ? "" : activity.getClass().getSimpleName()));
	}

	public void decrementHistoryStackCounter() {
		if (mHistoryStackCounter > 0) {
			mHistoryStackCounter--;
		}
	}

	public boolean hasHistory() {
		return mHistoryStackCounter > 0;
	}

	public boolean isHistoryStackFull() {
		return mHistoryStackCounter >= MAX_HISTORY_STACK;
	}

	public void clearHistory() {
		mHistoryStackCounter = 0;
	}

	public boolean isLaunch() {
		return mLaunch;
	}

	public void setLaunch(boolean launch) {
		mLaunch = launch;
	}

	public boolean isFromBackButton() {
		return mFromBackButton;
	}

	public void setIsFromBackButton(boolean fromBackButton) {
		mFromBackButton = fromBackButton;
	}

	public boolean hasPushEvent() {
		return mHasPushEvent;
	}

	public void setHasPushEvent(boolean hasPushEvent) {
		mHasPushEvent = hasPushEvent;
	}

	/*** Build and device ***/

	/**
	 * Ad-hoc (test) builds ship an adhocApp.txt asset holding their build date.
	 */
	public boolean isAdHocBuild() {
		if (mAdHocBuild == null) {
			boolean adHoc;
			try {
				InputStream is = getAssets().open("adhocApp.txt");
				is.close();
				adHoc = true;
			} catch (Exception e) {
				adHoc = false;
			}
			mAdHocBuild = adHoc;
		}
		return mAdHocBuild;
	}

	public boolean isSDCardMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public boolean getSupportsAccelerometer() {
		SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		return sensorManager != null && sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
	}

	public int getAppIcon() {
		return getApplicationInfo().icon;
	}

	/**
	 * 0 when the app has no resource of that type and name.
	 */
	public int getResourceId(String type, String name) {
		return getResources().getIdentifier(name, type, getPackageName());
	}

	public static String getAndroidResourcePath() {
		return "android.resource://" + getInstance().getPackageName();
	}

	/**
	 * The package of the app's own generated settings classes (ESPrivateData, ESImageMap).
	 */
	public static String getAppSettingPackageName() {
		return getInstance().getPackageName() + ".appsettings";
	}

	/**
	 * Screen width in pixels.
	 */
	public static int getWidth() {
		return getInstance().getResources().getDisplayMetrics().widthPixels;
	}

	/**
	 * Screen height in pixels.
	 */
	public static int getHeight() {
		return getInstance().getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Pixels per density-independent pixel.
	 */
	public float getScale() {
		return getResources().getDisplayMetrics().density;
	}

	/**
	 * Density-independent pixels to pixels, rounded.
	 */
	public int getScaledDimension(int dip) {
		return Math.round(dip * getScale());
	}

	/*** Folders ***/

	/**
	 * The app's documents folder (where app.xml, app.json and local databases go).
	 */
	public static String getDocumentsPathForFile(String fileName) {
		return new File(getInstance().getFilesDir(), fileName).getAbsolutePath();
	}

	/**
	 * The app's private temporary folder, ending in "/".
	 */
	public static String getTempDir() {
		return getInstance().getCacheDir().getAbsolutePath() + "/";
	}

	public static String getTempPathForFile(String fileName) {
		return getTempDir() + fileName;
	}

	/**
	 * The app's temporary folder on external storage (internal when there is none), without a
	 * trailing "/".
	 */
	public static String getSDCardTmpPath() {
		File dir = getInstance().getExternalCacheDir();
		if (dir == null) {
			dir = getInstance().getCacheDir();
		}
		return dir.getAbsolutePath();
	}

	/**
	 * Files other apps read (such as e-mail attachments) go here.
	 */
	public static String getTempDirSDCard() {
		return getSDCardTmpPath() + "/tmp";
	}
}
