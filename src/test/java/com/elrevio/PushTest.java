/*
 * Tests push opt-in, registration with a server and delivery of push messages, against a local
 * PushRegistrationServer. setUp starts the server, installs the push app and writes the server's
 * address into the serverUrl preference, which must happen before driver.start(). tearDown stops
 * the server. Registration does not finish inside the tap, so waitForRequests lets the driver run
 * until the server has seen enough requests. Pushes enter through driver.push, and notifications
 * are read back from Robolectric's shadow NotificationManager.
 */
package com.elrevio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.elrevio.stubs.PushRegistrationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final PushRegistrationServer server = new PushRegistrationServer();
	private AppDriver driver;

	@Before
	public void setUp() throws Exception {
		server.start();
		driver = new AppDriver(System.out).install(new File("src/test/resources/apps/push"));
		// commit() writes synchronously, so the address is stored before the app is started.
		RuntimeEnvironment.getApplication().getSharedPreferences("ESDictionaryPrefs", 0).edit()
				.putString("serverUrl", "http://127.0.0.1:" + server.getPort()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void waitForRequests(int n) {
		// Stops as soon as n requests have arrived, or after 50 rounds of 200 ms (about 10 s). It
		// does not fail by itself; the assertion that follows does.
		for (int i = 0; i < 50 && server.getRequests().size() < n; i++) {
			driver.settle(200);
		}
	}

	@Test
	public void optInRegistersWithServerAndUnsubscribeTurnsItOff() {
		driver.start();
		assertTrue(driver.screenText().contains("Would you like to receive push notifications"));
		driver.tap("Allow");
		waitForRequests(1);
		// The stub server registers the id "device-4711", and the screen echoes it as the token.
		assertEquals(Arrays.asList("device-4711"), server.getRegisteredIds());
		assertTrue(driver.screenText().contains("subscribed=true token=device-4711;"));
		driver.tap("off");
		// Turning push off clears the token on screen.
		assertTrue(driver.screenText().contains("token=;"));
		driver.tap("on");
		// Turning push on again registers a second time, so the server now holds two requests.
		waitForRequests(2);
		assertEquals(2, server.getRequests().size());
		assertTrue(driver.screenText().contains("token=device-4711;"));
	}

	@Test
	public void pushInBackgroundIsNotedAndOpensTheAppWithItsEvent() throws Exception {
		driver.start().tap("Allow");
		// Pausing AppResource puts the app in the background, so the push below becomes a
		// notification rather than an in-app event.
		AppResource.getInstance().onPause();
		driver.push("{\"title\":\"News\",\"message\":\"Hello\",\"sound\":null,\"notification\":true,"
				+ "\"vibrate\":false,\"flash\":false,\"badge\":1}"); // from the app's sender, through its receiver
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("News", shadowOf(note).getContentTitle().toString());
		// Starting the notification's saved intent does what tapping it would. settle(5000) gives
		// the activity time to open and fire the event.
		RuntimeEnvironment.getApplication().startActivity(shadowOf(note.contentIntent).getSavedIntent());
		driver.settle(5000);
		assertTrue(driver.screenText(), driver.screenText().contains("msg=Hello got={"));
	}

	@Test
	public void pushWhileRunningFiresTheEventWithoutNote() {
		driver.start().tap("Allow");
		driver.push("{\"title\":\"Live\"}");
		// With the app running, the payload goes straight to the app's event, with an empty
		// fromBackground value, and no notification is posted.
		assertTrue(driver.screenText().contains("got={\"title\":\"Live\",\"fromBackground\":\"\"}"));
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}

	@Test
	public void withoutRegistrationUrlTheMissingDialogLeadsToLaunch() throws Exception {
		// Renaming the pushRegistrationUrl attribute leaves the app without a registration URL,
		// which brings up the missing dialog; OK then continues to launch.
		driver.install("app.xml", appXml().replace("pushRegistrationUrl=", "x=")).start();
		assertTrue(driver.screenText().contains("Missing CTDM Email"));
		driver.tap("OK");
		assertTrue(driver.screenText().contains("subscribed=false"));
	}

	@Test
	public void urbanAirshipAsksItsOwnConfirmation() throws Exception {
		// Switching the push provider in app.xml brings up that provider's own allow prompt. After
		// it is declined, turning push on subscribes and registers once.
		driver.install("app.xml", appXml().replace("\"elrevio\"", "\"urbanairship\"")).start();
		driver.tap("Don't allow");
		assertTrue(driver.screenText().contains("subscribed=false token=;"));
		driver.tap("on");
		assertTrue(driver.screenText().contains("subscribed=true"));
		waitForRequests(1);
		assertEquals(1, server.getRequests().size());
	}

	private static String appXml() throws Exception {
		// Reads the source copy of app.xml, not the installed one.
		return new String(java.nio.file.Files.readAllBytes(new File("src/test/resources/apps/push/app.xml").toPath()), "UTF-8");
	}
}
