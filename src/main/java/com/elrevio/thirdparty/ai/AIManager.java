/*
 * Holds static settings read from the app info map by initData, and routes hardware key events for
 * the device those settings describe. initData must run first: while the irisPlayer flag is false
 * every field keeps its default and both key handlers return false. Key up sends number keys to an
 * app event or a back event, and sends play/pause or the hidden back key to pauseResume, which
 * either raises the keypad event for a configured view or toggles the audio or video controller.
 * Key down throttles rewind and fast-forward by sensitivity and seeks by FFRW_Speed. Both handlers
 * return whether the key was taken.
 */
package com.elrevio.thirdparty.ai;

import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.controllers.blocks.AudioPlayerController;
import com.elrevio.controllers.blocks.IMediaControlsLayerController;
import com.elrevio.managers.DictMgr;
import com.elrevio.util.Util;

import java.util.Map;

public class AIManager
{

	private static boolean mIsAiDevice                = false;
	private static boolean mIsIris2Device             = false;
	private static String mHomeScreenViewId;
	/**
	 * Times of the last accepted rewind and fast-forward presses in System.currentTimeMillis
	 * terms; starting at zero lets the first press through.
	 */
	private static long mLastRWPress                  = 0;
	private static long mLastFFPress                  = 0;
	private static boolean mDisableLongHomePress;
	private static boolean mIsLaunchViewIdOnPlayPress = false;
	private static boolean mSaveFirstKeyPress         = false;

	private static int mDimTimeout;
	private static int mScreenOffTimeout;
	private static String mScreenOffTimeoutView;
	private static String mChargerModeRemoveView;

	private static float mMediaButtonSensitivity;
	private static String mLaunchViewIdOnPlayPress;

	/**
	 * Amount passed to every rewind and fast-forward call.
	 */
	private static final int FFRW_Speed          = 5500;
	private static final String IRIS_KEYPAD_PRESS = "irisKeyPress";
	/**
	 * Dictionary variable that receives the key code of a number press.
	 */
	public static final String IRIS_KEY_CAPTURE_VAR = "irisKeyCaptureVar";

	public static void initData(Map<String, String> appInfo)
	{

		mIsAiDevice = Util.getBool(appInfo.get("irisPlayer"));

		if (mIsAiDevice == true)
		{
			mHomeScreenViewId = appInfo.get("irisHomeButtonView");
			mIsIris2Device = Build.BRAND.equalsIgnoreCase("XP-Iris2");
			
			if (mIsIris2Device == false)
			{
				// Read only when the brand check fails, so on that brand the flag keeps its
				// earlier value, false by default.
				mDisableLongHomePress = Util.getBool(appInfo.get("homeButtonLongPressEnabled")) ? false : true;
			}
			mSaveFirstKeyPress = Util.getBool(appInfo.get("irisSaveFirstKeyValue"));
			
			mLaunchViewIdOnPlayPress = Util.blankIfNull(appInfo.get("irisLaunchViewOnPlayPress"));
			// Launch-on-play is active whenever a non-empty view id is configured.
			mIsLaunchViewIdOnPlayPress = TextUtils.isEmpty(mLaunchViewIdOnPlayPress) ? false : true;
			
			mMediaButtonSensitivity = Util.zeroFloatIfNotValid(appInfo.get("irisSideButtonSensitivity"));
			
			mDimTimeout = Util.zeroIfNotValid(appInfo.get("irisDimScreen"));
			mScreenOffTimeout = Util.zeroIfNotValid(appInfo.get("irisStandbyTimer"));
			mScreenOffTimeoutView = Util.blankIfNull(appInfo.get("irisStandbyView"));
			mChargerModeRemoveView = Util.blankIfNull(appInfo.get("chargerModeRemoveView"));
		}
	}

	/*
	 * Key up: number pad keys raise the keypad event, play/pause and the
	 * hidden back key perform Pause/Resume or launch the play-press view
	 */

	public static boolean handleIrisKeypadActionUp(AppViewControllerActivity activity, KeyEvent event, 
			AudioPlayerController acblock, IMediaControlsLayerController vcblock, String viewId)
	{
		// Also serves as the handled result for every key, not only number keys.
		boolean isNumberPushed = false;
		
		if (mIsAiDevice && mIsIris2Device)
		{
			isNumberPushed = isNumPadPushed(event.getNumber());
			
			if (isNumberPushed)
			{
				// The star key acts as back only when a current activity exists, but it is
				// reported as handled either way.
				if (event.getNumber() == '*')
				{
					if (AppResource.getInstance().getCurrentActivity() != null)
						activity.handleESViewEvent("back");
					isNumberPushed = true;
				}
				else
				{
					if (mSaveFirstKeyPress) 
						DictMgr.getInstance().setDictValue(IRIS_KEY_CAPTURE_VAR, event.getKeyCode());
					activity.handleAppEvent(IRIS_KEYPAD_PRESS);
				}
			}
			else
			{
				final int keyCode = event.getKeyCode();
				
				// With no audio or video controller and no launch-on-play view, only the hidden
				// back key is taken, and it triggers no action here.
				if (!(acblock != null || vcblock != null || mIsLaunchViewIdOnPlayPress))
				{
					if (isIris2HiddenBack(activity, keyCode))
						isNumberPushed = true;
				}
				else if (AppResource.getInstance().getCurrentActivity() == null)
				{
					// With no current activity, the key is taken and ignored.
					isNumberPushed = true;
				}
				else
				{
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							pauseResume(activity, vcblock, acblock, viewId);
							isNumberPushed = true;
							break;

						case KeyEvent.KEYCODE_BACK:
							if (isIris2HiddenBack(activity, keyCode))
							{
								pauseResume(activity, vcblock, acblock, viewId);
								isNumberPushed = true;
							}
							break;

						// Reported as handled on key up, while the seeking happens on key down.
						case KeyEvent.KEYCODE_MEDIA_REWIND:
						case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
							isNumberPushed = true;
							break;
							
						default:
							break;
					}
				}
			}
		}
		return isNumberPushed;
	}

	private static void pauseResume(AppViewControllerActivity activity, IMediaControlsLayerController vcblock, AudioPlayerController acblock, String viewId)
	{
		if (mIsAiDevice)
		{
			// The flag being true means the configured id is non-empty, and the event fires only
			// when it equals the current view.
			if (mIsLaunchViewIdOnPlayPress && mLaunchViewIdOnPlayPress.equals(viewId))
				activity.handleAppEvent(IRIS_KEYPAD_PRESS);
			else
			{
				// The audio controller wins over the video controller; an audio block that ignores
				// these keys does nothing, and the video controller is not tried.
				if (acblock != null)
				{
					if (!acblock.getBlock().ignoreIrisMediaKeys())
						acblock.doPauseResume();
				}
				else if (vcblock != null)
					vcblock.doPauseResume();
			}
		}
	}

	/*
	 * Key down: side buttons perform FF/RW
	 */

	public static boolean handleIrisKeypadActionDown(AppViewControllerActivity activity, KeyEvent event, AudioPlayerController acblock, IMediaControlsLayerController vcblock)
	{
		boolean isReservedKey = false;
		
		if (mIsAiDevice && mIsIris2Device)
		{
			// Number keys are left for the key-up handler.
			boolean isNumberPushed = isNumPadPushed(event.getNumber());
			
			if (!isNumberPushed)
			{
				final int keyCode = event.getKeyCode();
				
				if (acblock == null && vcblock == null)
				{
					if (isIris2HiddenBack(activity, keyCode))
						isReservedKey = true;
				}
				else
				{
					switch (keyCode)
					{
						case KeyEvent.KEYCODE_MEDIA_REWIND:
							// With sensitivity 500 and the last press at 10000, a press at 10400
							// gives 400, not above 500, so no seek happens but the key is still
							// taken; a press at 10600 seeks and moves the timestamp.
							if ((System.currentTimeMillis() - mLastRWPress) > mMediaButtonSensitivity)
							{
								if (acblock != null)
								{
									if (!acblock.getBlock().ignoreIrisMediaKeys())
										acblock.rewindAudio(FFRW_Speed);
								}
								else if (vcblock != null)
									vcblock.rewindVideo(FFRW_Speed);
								mLastRWPress = System.currentTimeMillis();
							}
							isReservedKey = true;
							break;

						case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
							if ((System.currentTimeMillis() - mLastFFPress) > mMediaButtonSensitivity)
							{
								if (acblock != null)
								{
									if (!acblock.getBlock().ignoreIrisMediaKeys())
										acblock.fastForwardAudio(FFRW_Speed);
								}
								else if (vcblock != null)
									vcblock.fastForwardVideo(FFRW_Speed);
								mLastFFPress = System.currentTimeMillis();
							}
							isReservedKey = true;
							break;

						case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
							// Taken on key down so that the action runs once, on key up.
							isReservedKey = true;
							break;

						case KeyEvent.KEYCODE_BACK:
							if (isIris2HiddenBack(activity, keyCode))
								isReservedKey = true;
							break;
							
						default:
							break;
					}
				}
			}
		}
		return isReservedKey;
	}

	public static boolean isNumPadPushed(char charKey)
	{
		// Digits, star and hash count only while the device flag is set.
		return mIsAiDevice && ('0' <= charKey && charKey <= '9' || '*' == charKey || '#' == charKey);
	}

	public static boolean isAiDevice()
	{
		return mIsAiDevice;
	}
	
	public static boolean isIris2Device()
	{
		return mIsIris2Device;
	}
	
	public static String getHomeScreenViewId()
	{
		return mHomeScreenViewId;
	}

	public static boolean isIris2HiddenBack(AppViewControllerActivity activity, int keyCode)
	{
		// A back key counts as hidden only on that device and when the activity reports no
		// switch-view id.
		return mIsIris2Device && keyCode == KeyEvent.KEYCODE_BACK && activity.getSwitchViewOccurredViewId() == null;
	}

	public static boolean isDisableLongHomePress()
	{
		// Always false on other devices, whatever value is stored.
		return mIsAiDevice ? mDisableLongHomePress : false;
	}
	
	public static boolean isSaveFirstKeyPress()
	{
		return mSaveFirstKeyPress;
	}

	public static int getDimScreenTimeout()
	{
		return mDimTimeout;
	}

	public static int getScreenOffTimeout()
	{
		return mScreenOffTimeout;
	}

	public static String getScreenOffView()
	{
		return mScreenOffTimeoutView;
	}

	public static String getChargerModeRemoveView()
	{
		return mChargerModeRemoveView;
	}
}
