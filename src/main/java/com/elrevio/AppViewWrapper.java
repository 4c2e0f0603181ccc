/*
 * Holds the behaviour an activity hands off to it: lifecycle bookkeeping, dialog registration,
 * popup display, options-menu routing, shake detection and app-wide event dispatch. Each call
 * takes the calling Activity as a parameter instead of storing it. The wrapper itself keeps the
 * paused flag, one popup, the shake listener and a map of dialogs keyed by id. Lifecycle methods
 * set or clear the paused flag, report to tracking and, by reflection, to an optional beacon
 * class. registerListeners is undone by onPause. Menu selections, shakes and forwarded keys end in
 * handleEvent calls on nav settings or on the App held by AppResource.
 */
package com.elrevio;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;

import com.elrevio.managers.AudioMgr;
import com.elrevio.managers.LogMgr;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.models.other.App;
import com.elrevio.models.other.settings.Setting;
import com.elrevio.other.popups.PopupWindow;
import com.elrevio.util.ShakeListener;
import com.elrevio.util.Util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppViewWrapper {
	
	private static final String TAG = AppViewWrapper.class.getSimpleName();
	
	/**
	 * Dialog id under which showExitDialog registers its confirmation dialog in mDialogMap.
	 */
	private static final int DIALOG_EXIT = 1000;

	private ShakeListener shaker;
   	
	private ShakeListener.OnShakeListener mShakeListener;
	
	private PopupWindow mPopup;
	
	private boolean mIsPaused;
	
	private String mSwitchViewOccurredViewId;
	
	/**
	 * Dialogs waiting for the platform's showDialog/onCreateDialog round trip, keyed by id. It is
	 * created lazily on the first showDialog, so onCreateDialog returns null until then.
	 */
	private HashMap<Integer, Dialog> mDialogMap;
	
	public boolean isPaused() {
		return mIsPaused;
	}
	
	protected void onPause(Activity context) {
		mIsPaused = true;
		unregisterListners();
    	AppResource.getInstance().onPause();
    	beaconManager("onPause");
		TrackingMgr.getInstance().logActivityOnPause(context);
   	}

	protected void onCreate() {
		mIsPaused = false;
	}

	protected Dialog onCreateDialog(int id) {
		return (mDialogMap == null) ? null : mDialogMap.get(id);
	}
	
	public void showDialog(Activity context, int id, Dialog dialog) {
		// A finishing activity cannot show dialogs, so the call is dropped and the map is left
		// unchanged.
		if (context.isFinishing()) {
			return;
		}
		if (mDialogMap == null) {
			mDialogMap = new HashMap<Integer, Dialog>();
		}
		// If an earlier dialog was stored under the same id, the platform would reuse its cached
		// instance. removeDialog discards that instance, so the following showDialog calls
		// onCreateDialog again and gets the new dialog from the map.
		if (mDialogMap.put(id, dialog) != null) {
			context.removeDialog(id);
		}
		context.showDialog(id);
	}

	public boolean onOptionsItemSelected(Activity context, MenuItem item) {
        // Stays true for the settings item, so choosing it always reports the menu as handled.
        boolean nav = true;
        int itemId = item.getItemId();
        // 9999 is the native settings item, ids from 10 are the view's custom menus, lower ids are nav settings
        if (itemId == 9999) {
            AppResource resource = AppResource.getInstance();
            resource.incrementHistoryStackCounter(context);
            if (resource.getApp().getPushType() == App.PUSH_TYPE.URBANAIRSHIP) {
                try {
                    Class<?> urbanAirShipPreferenceClass = Class.forName("com.es.thirdparty.urbanairship.PreferenceActivity");
                    context.startActivity(new Intent(context, urbanAirShipPreferenceClass));
                } catch (Exception e) {
		    LogMgr.error(TAG, "Failed to start UrbanAirship", e);
                }
            } else {
                context.startActivity(new Intent(context, Settings.class));
            }
        } else if (itemId > 9) {
            // Custom entries are found by offsetting the item id by Util.CUSTOM_MENU_FIRST_ID. A
            // null or empty list yields false without indexing.
            List<Setting> settings = ((AppViewControllerActivity) context).getViewCustomMenus();
            nav = (settings != null && settings.size() != 0) && 
            		settings.get(itemId - Util.CUSTOM_MENU_FIRST_ID).handleEvent(context, "androidMenuTap", null);
        } else {
	    // Switching to a nav view starts a fresh history, and the nav item id is used directly as
	    // the index into the nav settings.
	    AppResource.getInstance().clearHistory();
            ArrayList<Setting> settings = AppResource.getInstance().getApp().getNav().getSettings();
            nav = (settings.size() != 0 && settings.get(itemId).handleEvent(context, "switch", null));
            // If the switch was handled and left no history behind, this activity is no longer
            // needed and finishes.
            if (!AppResource.getInstance().hasHistory() && nav && !context.isFinishing()) {
                context.finish();
            }
        }
        return nav;
    }

	
	/**
	 * Reuses a single PopupWindow and only moves its anchor. Dismissing before swapping the
	 * content closes any popup already shown before the new content appears.
	 */
	public void showPopup(View anchor, View contentView, boolean usesBackground) {
        if (mPopup == null) {
    		mPopup = new PopupWindow(anchor);
    	} else {
    		mPopup.setAnchor(anchor);
    	}
        mPopup.setUsesBackground(usesBackground);
        mPopup.dismiss();
        mPopup.setContentView(contentView);
        mPopup.show();
    }
	
	public void updatePopupPosition() {
		if (mPopup != null) {
			mPopup.updatePopupPosition();
		}
	}
	
	public void dismissPopup() {
		if (mPopup != null) {
			mPopup.dismiss();
		}
	}
	
	public void setSwitchViewOccurredViewId(String viewId) {
		mSwitchViewOccurredViewId = viewId;
	}
	
	public String getSwitchViewOccurredViewId() {
		return mSwitchViewOccurredViewId;
	}
	
	public boolean handleAppEvent(Activity context, String event) {
		boolean nav = false;
        App app = AppResource.getInstance().getApp();
        if (app != null) {
        	nav = app.handleEvent(context, event, null);
        } else {
        	LogMgr.warn(TAG, "Handle Event: App should not be null");
        }
        return nav;
	}
	
	/**
	 * Read through exitApp(). Both exit paths set it to true before the activity finishes, and
	 * nothing here resets it.
	 */
	private boolean exitApp;
	
	public boolean exitApp() {
		return exitApp;
	}
	
	public void exitApp(Activity context) {
		exitApp = true;
        // The audio service is stopped before finishing so that playback does not outlive the
        // exit.
        Intent intent = new Intent(context, AudioMgr.AUDIO_SERVICE_CLASS);
        context.stopService(intent);
        context.finish();
	}
	
	public void showExitDialog(final Activity context) {
        showDialog(context, DIALOG_EXIT, new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
		        .setTitle("Exit")
		        .setMessage("Exit App?")
		        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int whichButton) {
		                dialog.dismiss();
		                // Runs the same steps as exitApp(Activity) when the user confirms.
		                exitApp = true;
		                Intent intent = new Intent(context, AudioMgr.AUDIO_SERVICE_CLASS);
		                context.stopService(intent);
		                context.finish();
		            }
		        })
		        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
		        	@Override
					public void onClick(DialogInterface dialog, int whichButton) {
		                dialog.dismiss();                   
		            }
		        })
		        .create());
	}
	
	protected void onResume(Activity context) {
		mIsPaused = false;
    	beaconManager("onResume");
		TrackingMgr.getInstance().logActivityOnResume(context);
	}
	
	protected void onStart(Activity context) {
		mIsPaused = false;
		TrackingMgr.getInstance().logActivityStart(context);
	}
	
	protected void onStop(Activity context) {
		TrackingMgr.getInstance().logActivityStop(context);
	}
	
	public void registerListeners(final Activity context) {
        App app = AppResource.getInstance().getApp();
        boolean supportsAccelerometer  = AppResource.getInstance().getSupportsAccelerometer();
        // The shake detector is created only when the device reports an accelerometer and the App
        // handles a shake event. Otherwise any earlier reference is dropped.
        boolean registerAccelerometer = supportsAccelerometer && app.handlesEvent("shake");
        if (registerAccelerometer) {
        	shaker = new ShakeListener();
    	    // The listener captures the activity passed in here, so shakes are routed to that
    	    // activity's app event handling.
    	    mShakeListener = new ShakeListener.OnShakeListener() {
				@Override
				public void onShake() {
					handleAppEvent(context, "shake");
				}
			};
            shaker.setOnShakeListener(mShakeListener);
    	    shaker.resume();
        } else {
        	shaker = null;
        }
	}
	
	/**
	 * Called from onPause. It pauses the detector and detaches the listener so that no shake
	 * reaches a paused screen.
	 */
	private void unregisterListners() {
		if (shaker != null) {
    		shaker.pause();
    		shaker.setOnShakeListener(null);
    		shaker = null;
    	}
    	mShakeListener = null;
	}
	
	/**
	 * Forwards a lifecycle call to the BeaconManager, if it is present.
	 * @param methodName 'onPause' or 'onResume' of the BeaconManager.
	 */
	private static void beaconManager(String methodName) {
	    String forName = "com.elrevio.thirdparty.radiusnetwork.BeaconManager";
	    if (!AppViewWrapper.invokeStaticMethod(forName, methodName))
	        LogMgr.verbose(TAG, "BeaconManager is not available. Please "
	                + " check your app's configuration");
	}

	/**
	 * Helper function for the beaconManager method.
	 * @param forName Name of the BeaconManager class.
	 * @param methodName Static method of the BeaconManager to invoke.
	 * @return true if the method was invoked, false otherwise
	 */
	private static boolean invokeStaticMethod(String forName, String methodName) {
	    boolean result = false;
	    try {
	        Class<?> c = Class.forName(forName);
	        // Looks up a no-argument static method by name. A missing class or method, or an
	        // exception thrown by the call itself, lands in the catch and leaves result false.
	        Method m = c.getDeclaredMethod(methodName, new Class<?>[] {} );
	        if(m != null)
	            m.invoke(null, new Object[] {} );
	        result = true;
	    } catch (Exception ex) { }
	    return result;
	}
}
