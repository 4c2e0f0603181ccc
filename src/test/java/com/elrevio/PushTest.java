package com.elrevio;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.elrevio.stubs.PushRegistrationServer;
import com.google.android.c2dm.C2DMessaging;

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
		RuntimeEnvironment.getApplication().getSharedPreferences("ESDictionaryPrefs", 0).edit()
				.putString("serverUrl", "http://127.0.0.1:" + server.getPort()).commit();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void waitForRequests(int n) {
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
		assertEquals(Arrays.asList("device-4711"), server.getRegisteredIds());
		assertTrue(driver.screenText().contains("subscribed=true token=device-4711;"));
		driver.tap("off");
		assertTrue(driver.screenText().contains("token=;"));
		driver.tap("on");
		waitForRequests(2);
		assertEquals(2, server.getRequests().size());
		assertTrue(driver.screenText().contains("token=device-4711;"));
	}
}
