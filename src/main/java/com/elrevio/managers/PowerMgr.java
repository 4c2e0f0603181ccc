package com.elrevio.managers;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.SplashScreenActivity;
import com.elrevio.permissions.ESPermissionRequest;
import com.elrevio.permissions.ESPermissionsHelper;
import com.elrevio.thirdparty.ai.AIManager;

import java.util.Timer;
import java.util.TimerTask;

public class PowerMgr {

    /**
     * Brightness values are window fractions from 0.0 to 1.0. Dimming drops to the minimum, and
     * wakeup brightness is saved only when it lies strictly between these two bounds.
     */
    private static final float MAX_SCREEN_BRIGHTNESS_FLOAT = 0.9f;
    private static final float MIN_SCREEN_BRIGHTNESS_FLOAT = 0.1f;

    private static Timer mTimer;
    private static boolean mIsPowerMgrEnabled;

    private static PowerManager.WakeLock mWakeLockScreenBright;
    private static PowerManager.WakeLock mWakeLockScreenDim;

    /**
     * Both timeouts are held in milliseconds, with -1 meaning the timeout is not applied.
     */
    private static int mScreenOffTimeout;
    private static int mDimScreenTimeout;
    private static String mScreenOffView;
    /**
     * This is the wakeup brightness until init reads the system setting or a later dim saves the
     * current one.
     */
    private static float mSavedScreenBrightness = 0.45f;

    private static final String TAG = PowerMgr.class.getSimpleName();


    //#################################
    //##### Public Methods/Listeners
    //#################################

    public static void init() {
        if (AIManager.isAiDevice()) {
            Activity activity = AppResource.getInstance().getCurrentActivity();

            if (null != activity) {
                // NOTE that this is stored as INT in range 0:255
                mSavedScreenBrightness = (float) getBrightnessAsInt(activity) / 255.0f;
            } else {
                LogMgr.error("Init called, but there's no ACTIVITY yet, so we can't get the saved brightness", ":-(");
                mSavedScreenBrightness = MAX_SCREEN_BRIGHTNESS_FLOAT;
            }

            // Only non-Iris2 AI devices get timeouts and dimming, but the battery listener below
            // runs on every AI device.
            mIsPowerMgrEnabled = (AIManager.isAiDevice() && !AIManager.isIris2Device());

            // #########################################
            // Begin PowerMgr INIT.  ONLY non-Iris2 AI devices.
            // #########################################

            if (mIsPowerMgrEnabled) {
                if (AIManager.getScreenOffTimeout() == 999999) {
                    mScreenOffTimeout = -1;
                } else {
                    // The setting is in minutes, so 5 gives 300000 ms. The value 999999 is mapped
                    // to -1 instead.
                    mScreenOffTimeout = AIManager.getScreenOffTimeout() * 60 * 1000;
                }

                // Dim timeout is entered in seconds
                mDimScreenTimeout = AIManager.getDimScreenTimeout() == 999999 ? -1 : AIManager.getDimScreenTimeout() * 1000;

                mScreenOffView = AIManager.getScreenOffView();
                // An empty view is folded into null so later code only checks for null. A null
                // view means initScreenOff applies the timeout everywhere; otherwise
                // enableScreenOffTimeout applies it only on that view.
                if (TextUtils.isEmpty(mScreenOffView)) {
                    mScreenOffView = null;
                }

                // This must come after mScreenOffTimeout and mScreenOffView are set, because
                // initScreenOff reads both.
                initScreenOff();

                KeyguardManager manager = (KeyguardManager) AppResource.getInstance().getSystemService(Context.KEYGUARD_SERVICE);
                KeyguardManager.KeyguardLock requestLock = manager.newKeyguardLock(Context.KEYGUARD_SERVICE);
                // Turns off the lock screen for this app. This runs once, and only when PowerMgr
                // is enabled.
                requestLock.disableKeyguard();

            } // End PowerMgr INIT

            // SETUP LISTENER FOR BATTERY POWER CHANGE, once the timeouts it applies are read
            if (AIManager.isAiDevice()) {
                setupBatteryChange();
            }
        } // End ALL AiDevice
    }

    public static void enableScreenOffTimeout(String inCurrentViewID) {
        // FIRST: make sure we have all data.
        if (AIManager.isAiDevice()
                && mIsPowerMgrEnabled
                && (mScreenOffView != null)
                && (mScreenOffTimeout != -1)) {

            // only the screen-off view gets the configured timeout, every other view never times out
            int timeout = -1;
            // A screen-off view of 30 seconds, for example, gets 30000 ms here; every other view
            // is given -1.
            if (mScreenOffView.equals(inCurrentViewID)) {
                timeout = mScreenOffTimeout;
            }
            Activity activity = AppResource.getInstance().getCurrentActivity();
            preventScreenOffIfEnabled(activity, timeout);
        }
    }

    public static void resetDimTimeoutTimer(Activity inActivity) {
        if (AIManager.isAiDevice()) {
            if (mIsPowerMgrEnabled && (mDimScreenTimeout != -1)) {
                // While the bright lock is held, no new timer is started and any running timer is
                // left in place.
                if (mWakeLockScreenBright != null && mWakeLockScreenBright.isHeld()) {
                    // the bright wake lock is held, there's nothing to do.
                    return;
                }

                // restore the brightness only if a previous timer was running
                if (mTimer != null) {
                    // cancel the timer
                    mTimer.cancel();
                    mTimer = null;

                    // set the brightness to MAX --
                    maxBrightness(inActivity);
                }

                // start a new timer
                mTimer = new Timer();
                // One-shot task. A dim timeout of 30 seconds fires once, 30000 ms after the last
                // reset.
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // if the wakeLock is held, just kick out
                        if ((mWakeLockScreenBright != null) && mWakeLockScreenBright.isHeld()) {
                            return;
                        }

                        // set the screen to be minimum brightness
                        final Activity activity = AppResource.getInstance().getCurrentActivity();

                        if (null != activity) {
                            // The Timer runs on its own thread, and window attributes must be
                            // changed on the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    minimumBrightness(activity);
                                }
                            });
                        }
                    }
                }, mDimScreenTimeout);
            }
        }
    }

    public static void acquireWakeLockScreenBright() {
        if (AIManager.isAiDevice()) {
            if (mWakeLockScreenBright == null) {
                initWakeLockScreenBright();
            }

            // The lock is created on first use and kept in the static field for reuse.
            mWakeLockScreenBright.acquire();
        }
    }

    public static void acquireWakeLockScreenDim() {
        if (AIManager.isAiDevice()) {
            if (mWakeLockScreenDim == null) {
                initWakeLockScreenDim();
            }

            mWakeLockScreenDim.acquire();
        }
    }

    public static void releaseWakeLock() {
        if (AIManager.isAiDevice()) {
            if (mWakeLockScreenBright != null && mWakeLockScreenBright.isHeld()) {
                mWakeLockScreenBright.release();
            }

            if (mWakeLockScreenDim != null && mWakeLockScreenDim.isHeld()) {
                mWakeLockScreenDim.release();
            }
        }
    }


    //#################################
    //##### Protected Methods
    //#################################

    // AI DEVICE ONLY!
    protected static void minimumBrightness(Activity inActivity) {
        if (AIManager.isAiDevice() && mIsPowerMgrEnabled) {
            // Remember the current brightness for wakeup if it lies between min and max
            float currentBrightness = (float) getBrightnessAsInt(inActivity) / 255.0f;
            // Bounds are exclusive, so the dimmed 0.1 or a full 0.9 is never saved as the wakeup
            // value. A failed read gives -1/255 and also keeps the old value.
            if (isBetweenMinAndMaxBrightness(currentBrightness)) {
                LogMgr.info("minimumBrightness called to dim the display.  Saving CURRENT brightness to 'Saved' brightness: [" + mSavedScreenBrightness + "] for wakeup", "");
                mSavedScreenBrightness = currentBrightness;
            } else {
                LogMgr.info("minimumBrightness called to dim the display.  Keeping existing SAVED brightness [" + mSavedScreenBrightness + "] for wakeup", "");
            }
            setBrightness(MIN_SCREEN_BRIGHTNESS_FLOAT, inActivity);
        }
    }

    private static boolean isBetweenMinAndMaxBrightness(float inBrightness) {
        return (inBrightness > MIN_SCREEN_BRIGHTNESS_FLOAT) && (inBrightness < MAX_SCREEN_BRIGHTNESS_FLOAT);
    }

    // AI DEVICE ONLY!
    protected static void maxBrightness(Activity inActivity) {
        if (AIManager.isAiDevice() && mIsPowerMgrEnabled) {
            setBrightness(mSavedScreenBrightness, inActivity);
        }
    }


    //#################################
    //##### Private Methods/Listeners
    //#################################

    /**
     * This method will SET THE SCREEN BRIGHTNESS ONLY if it's an Iris/AI device.
     */
    private static void setBrightness(float inBrightnessVal, Activity inActivity) {
        if (AIManager.isAiDevice()) {
            // An out-of-range value is only logged and still applied. A negative value hands
            // brightness back to the system setting.
            if (inBrightnessVal > 1.0f || inBrightnessVal < 0.0f) {
                LogMgr.error("PowerMgr.setBrightness Failure", "incoming BRIGHTNESS VALUE is a float that is supposed to be 0.0 <= val <= 1.0, but val was: " + inBrightnessVal);
            }

            if (inActivity == null) {
                LogMgr.error("PowerMgr.setBrightness Failure", "activity is NULL -- there is no current screen");
            } else {
                // This changes only this activity's window, not the system brightness setting.
                WindowManager.LayoutParams lp = inActivity.getWindow().getAttributes();
                lp.screenBrightness = inBrightnessVal;
                inActivity.getWindow().setAttributes(lp);
            }
        }
    }

    /**
     * Creates the wake lock that keeps the screen bright.
     */
    private static void initWakeLockScreenBright() {
        if (AIManager.isAiDevice()
                && mWakeLockScreenBright == null) {
            mWakeLockScreenBright = initWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK);
        }
    }

    /**
     * Creates the dim wake lock if necessary; Iris2 devices get a partial wake lock instead.
     */
    private static void initWakeLockScreenDim() {
        if (AIManager.isAiDevice()
                && mWakeLockScreenDim == null) {
            mWakeLockScreenDim = initWakeLock(AIManager.isIris2Device() ? PowerManager.PARTIAL_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK);
        }
    }

    private static PowerManager.WakeLock initWakeLock(int inFlag) {
        PowerManager powerManager = (PowerManager) AppResource.getInstance().getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. ON_AFTER_RELEASE
        // keeps it on for a short time after release.
        return powerManager.newWakeLock(inFlag | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, TAG);
    }

    /**
     * Start or reset timeout.  Called from init to START timeout.
     * Called from handlePowerChange when running on battery.
     * <p/>
     * Only applies if there is no screen-off view.
     */
    private static void initScreenOff() {
        if (AIManager.isAiDevice() && mScreenOffView == null) {
            final Activity activity = AppResource.getInstance().getCurrentActivity();
            preventScreenOffIfEnabled(activity, mScreenOffTimeout);
        }
    }

    /**
     * We set up BRDCAST RECEIVER for POWER CONNECTED, POWER DISCONNECTED, and then grab the STICKY PLUGGED SETTING
     */
    private static void setupBatteryChange() {
        if (AIManager.isAiDevice()) {
            BroadcastReceiver powerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Only the two power actions are registered, so anything other than connected
                    // is treated as running on battery.
                    handlePowerChange(intent.getAction().equals(Intent.ACTION_POWER_CONNECTED));
                }
            };

            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            AppResource.getInstance().registerReceiver(powerReceiver, intentFilter);

            // registering a null receiver returns the last STICKY battery broadcast
            Intent intent = AppResource.getInstance().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

            // plugged is either BATTERY_PLUGGED_AC = 1, BATTERY_PLUGGED_USB = 2  ... BATTERY_PLUGGED_WIRELESS = 4
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC or USB count as connected. Wireless (4) or a missing extra (-1) takes the
            // battery path.
            boolean acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC;
            boolean usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB;
            boolean isPowerConnected = acCharge || usbCharge;
            handlePowerChange(isPowerConnected);
        }
    }

    /**
     * ONLY called from 2 locations in the entire CLASS:
     * 1.  our receiver whenever a powerchange event occurs
     * 2.  our ONE-TIME look at power change that happens whenever we BEGIN
     */
    protected static void handlePowerChange(boolean isPowerConnected) {
        if (AIManager.isAiDevice()) {
            if (!isPowerConnected) {
                // Charger not connected / Move to battery
                Activity activity = AppResource.getInstance().getCurrentActivity();

                if (!AIManager.isIris2Device()) {
                    // no screenoff for Iris2
                    initScreenOff();

                    if (activity != null) {
                        // nothing more to do while the Splash screen is showing
                        if (activity instanceof SplashScreenActivity) {
                            return;
                        }

                        // the timer will reset when they tap/swipe
                        maxBrightness(activity);
                        resetDimTimeoutTimer(activity);
                    }

                    // leave any wake lock that is already held alone
                    if ((mWakeLockScreenBright != null && mWakeLockScreenBright.isHeld()) ||
                            (mWakeLockScreenDim != null && mWakeLockScreenDim.isHeld())) {
                        return;
                    }

                    // Acquiring and then releasing at once wakes the screen through the lock flags
                    // and leaves it on briefly, without holding a lock.
                    acquireWakeLockScreenBright();
                    releaseWakeLock();

                }

                // BEGIN CHARGER REMOVE MODE

                String chargerModeRemoveView = AIManager.getChargerModeRemoveView();
                if (!TextUtils.isEmpty(chargerModeRemoveView)) {
                    // History is cleared even when there is no activity to launch from.
                    AppResource.getInstance().clearHistory();

                    if (activity != null) {
                        // The current activity finishes so Back does not return to it from the
                        // charger-remove view.
                        Intent i = new Intent(activity, AppViewControllerActivity.class);
                        i.putExtra("view", chargerModeRemoveView);
                        activity.startActivity(i);
                        activity.finish();
                    }
                }
                // END CHARGER REMOVE MODE


            } else {
                // BEGIN CHARGER ATTACH MODE
                AppResource.getInstance().handleAppEventUsingHandler("irisChargerConnected");

                if (!AIManager.isIris2Device()) {
                    // Sets the system screen-off timeout to 5000 ms (5 seconds) while charging.
                    preventScreenOffIfEnabled(AppResource.getInstance().getCurrentActivity(), 5000);
                }
                // END CHARGER ATTACH MODE
            }

        } // end AiDevice

    }

    private static void preventScreenOffIfEnabled(final Activity context, final int timeout) {

        // Settings are written only inside the callback, after the permission is granted. The
        // timeout, including -1, is written exactly as passed.
        ESPermissionRequest request = new ESPermissionRequest.ESPermissionRequestBuilder()
                .activity(context)
                .permission(Manifest.permission.WRITE_SETTINGS)
                .requestCode(321)
                .rationaleMessage("We require write settings permission to prevent the screen from locking during your tour")
                .callback(new ESPermissionsHelper.ESPermissionHelperCallback() {
                    @Override
                    public void onRequestPermissionsResult(int requestCode, String permission, int grantResult) {
                        // This request code must match the one set in the builder above.
                        if (requestCode == 321 && grantResult == PackageManager.PERMISSION_GRANTED) {
                            // permission has been granted by user
                            Settings.System.putInt(AppResource.getInstance().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeout);
                            LogMgr.info(TAG, "Permission for writing settings was granted");
                        } else {
                            if (AppResource.getInstance().isAdHocBuild()) {
                                Toast.makeText(context, "We require write settings permission to prevent your screen to lock while you're in tour", Toast.LENGTH_LONG).show();
                            }
                            LogMgr.error(TAG, "permission for writing settings was NOT granted");
                        }
                    }
                })
                .build();

        ESPermissionsHelper.dispatchPermissionRequest(request);

    }

    /**
     * Returns the brightness ONLY if it's an Iris/AI device, -1 for unknown
     */
    // inActivity is unused
    private static int getBrightnessAsInt(Activity inActivity) {
        int currentBrightness = -1;
        if (AIManager.isAiDevice()) {
            try {
                // The system stores this value as 0–255. On any failure, -1 is returned.
                currentBrightness = Settings.System.getInt(AppResource.getInstance().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
            } catch (Exception inException) {
                // Settings not found
                LogMgr.error("getBrightness()", "ERROR: Exception calling android Settings provider: " + inException);
            }

            LogMgr.info("getBrightnessAsInt", "returning: " + currentBrightness);
        }

        return currentBrightness;
    }


}
