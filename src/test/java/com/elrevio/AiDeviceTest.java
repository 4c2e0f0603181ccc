/*
 * Robolectric tests that install and start the app under src/test/resources/apps/ai through
 * AppDriver, then drive it with broadcasts, taps and key events. They check screen-timeout
 * settings and window brightness as the charger comes and goes, network audio playback on a set
 * device brand, and keypad keys raising events.
 */
package com.elrevio;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.provider.Settings;
import android.view.KeyEvent;

import com.elrevio.managers.AudioServiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An app for AI (Iris) tour players: irisPlayer="true". */
@RunWith(RobolectricTestRunner.class)
public class AiDeviceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver settings = app.getContentResolver();

	private AppDriver start() throws Exception {
		// Each test installs and starts a fresh copy, so settings or brand changes made in a test
		// before this call are what the app sees at startup.
		return new AppDriver(System.out).install(new File("src/test/resources/apps/ai")).start();
	}

	@Test
	public void powerMgrSetsTheScreenTimeoutsAndFollowsTheCharger() throws Exception {
		// Set before start so the app starts from it: 102 of 255 is the window brightness of about
		// 0.4 expected below.
		Settings.System.putInt(settings, Settings.System.SCREEN_BRIGHTNESS, 102);
		AppDriver driver = start();
		assertEquals(Manifest.permission.WRITE_SETTINGS,
				shadowOf(driver.current()).getLastRequestedPermission().requestedPermissions[0]);
		// 5 * 60000 is 300000 ms, five minutes, the timeout on battery.
		assertEquals(5 * 60000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));
		// on battery the screen dims only after irisDimScreen (30 s)
		assertEquals(102 / 255f, driver.current().getWindow().getAttributes().screenBrightness, 0.001f);

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		// Lets the app handle the broadcast and redraw before the screen text and the 5000 ms
		// timeout are checked.
		driver.settle(3000);
		assertTrue(driver.screenText().contains("Charger: on"));
		assertEquals(5000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));

		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		driver.settle(3000);
		assertEquals(5 * 60000, Settings.System.getInt(settings, Settings.System.SCREEN_OFF_TIMEOUT));
	}

	@Test
	public void iris2PlaysASoundFromTheNetwork() throws Exception {
		ShadowBuild.setBrand("XP-Iris2");
		// Every source reports a duration of 3600000 ms, one hour, with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		// As on a device, a player started before it is prepared reports an error and does nothing.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		start().tap("stream");
		assertTrue(AudioServiceManager.getInstance().isPlayingAudio());
	}

	@Test
	public void iris2KeypadKeysRaiseTheAppAndViewEvents() throws Exception {
		ShadowBuild.setBrand("XP-Iris2");
		AppDriver driver = start();
		Activity tour = driver.current();
		tour.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_7));
		driver.settle(2000);
		// KEYCODE_7 is 14; the trailing space keeps a longer code such as 140 from matching.
		assertTrue(driver.screenText().contains("Key: " + KeyEvent.KEYCODE_7 + " "));
		tour.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_STAR));
		driver.settle(2000);
		assertTrue(driver.screenText().contains("Back: yes"));
		// The star key reports a back event, yet the same activity stays current.
		assertSame(tour, driver.current());
	}
}
