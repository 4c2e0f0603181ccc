/*
 * Tests the Settings activity opened from the app's options menu. started() installs the settings
 * app, starts it and declines the push prompt, so each test begins on the app's view with push
 * off. The push toggle test also runs a PushRegistrationServer: its address is stored in serverUrl
 * before the app starts, and it is stopped in a finally block. The other tests cover menu
 * navigation, back with no history, the two ways of hiding the Settings item, and the search key.
 */
package com.elrevio;

import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.elrevio.stubs.PushRegistrationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private static final File APP = new File("src/test/resources/apps/settings");

	private AppDriver started() throws Exception {
		return new AppDriver(System.out).install(APP).start().tap("Don't allow");
	}

	@Test
	public void menuOpensSettingsWhosePushToggleFlipsItsSummaryAndBackReturns() throws Exception {
		PushRegistrationServer server = new PushRegistrationServer();
		server.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("ESDictionaryPrefs", 0).edit()
				.putString("serverUrl", "http://127.0.0.1:" + server.getPort()).commit();
		// The finally block stops the server even when an assertion fails.
		try {
			openSettingsAndToggle(server);
		} finally {
			server.stop();
		}
	}

	private void openSettingsAndToggle(PushRegistrationServer server) throws Exception {
		AppDriver driver = started().menu("Settings");
		assertEquals(Settings.class, driver.current().getClass());
		assertTrue(driver.screenText().contains("Push notifications are off"));
		driver.tap("Push notifications");
		assertTrue(driver.screenText().contains("Push notifications are on"));
		// The toggle is stored in the default shared preferences under "push_notification".
		assertTrue(PreferenceManager.getDefaultSharedPreferences(driver.current()).getBoolean("push_notification", false));
		// Registration is asynchronous; the loop waits up to 50 rounds of 200 ms for the server to
		// see an id.
		for (int i = 0; i < 50 && server.getRegisteredIds().isEmpty(); i++) {
			driver.settle(200);
		}
		assertEquals(Arrays.asList("device-12345"), server.getRegisteredIds());
		driver.back();
		assertEquals(AppViewControllerActivity.class, driver.current().getClass());
		// Back returns to the app activity and the view it showed before Settings.
		assertTrue(driver.screenText().contains("view=Other"));
	}

	@Test
	public void settingsMenuNavItemSwitchesViewAndBackWithoutHistoryGoesHome() throws Exception {
		AppDriver driver = started().menu("Settings").menu("Home");
		assertTrue(driver.screenText().contains("view=Home"));
		driver.menu("Settings");
		Settings settings = (Settings) driver.current();
		// With the history empty, back has nothing to return to, so Settings asks for the home
		// page and finishes.
		AppResource.getInstance().clearHistory();
		driver.back();
		assertTrue(settings.isGoToHomePage());
		assertTrue(settings.isFinishing());
		assertTrue(driver.screenText().contains("view=Home"));
	}

	@Test
	public void settingsMenuItemHiddenByEitherSwitch() throws Exception {
		// The menu listing is written to this stream, so the test can check that no "menu item:
		// Settings" line was printed.
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		AppDriver driver = new AppDriver(new PrintStream(shown)).install(APP).start().tap("Don't allow");
		String xml = new String(Files.readAllBytes(new File(APP, "app.xml").toPath()), "UTF-8");
		// The item is hidden either by a hideSettingsMenu attribute on the app element or by an
		// android:disableSettingsMenu advanced setting; each is tried on its own.
		for (String hide : new String[] {
				xml.replace("<app ", "<app hideSettingsMenu=\"true\" "),
				xml.replace("</app>", "<advanced><setting key=\"android:disableSettingsMenu\" value=\"true\" /></advanced></app>") }) {
			// menu(null) opens the menu without choosing an item, so the activity stays the same.
			driver.install("app.xml", hide).restart().menu(null);
			assertEquals(AppViewControllerActivity.class, driver.current().getClass());
			assertFalse(shown.toString(), shown.toString().contains("menu item: Settings"));
		}
	}

	@Test
	public void searchKeyInSettingsRunsTheAppsSearchEvent() throws Exception {
		AppDriver driver = started().menu("Settings");
		// The search key is sent to the Settings activity; the app's search event then switches to
		// the Home view.
		driver.current().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		driver.settle(3000);
		assertTrue(driver.screenText().contains("view=Home"));
	}
}
