/*
 * Drives the navigation sample app: view changes and history, the back key and back events, tabs,
 * a menu variant of the same app and view lifecycle events. Setup installs the app but each test
 * starts it, so a test can rewrite app.xml before the first start.
 */
package com.elrevio;

import com.elrevio.managers.DictMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private static final File APP = new File("src/test/resources/apps/navigation");
	private AppDriver driver;

	@Before
	public void install() throws Exception {
		driver = new AppDriver(System.out).install(APP);
	}

	/**
	 * The screen text is the failure message, so a failed check shows what was on screen.
	 */
	private void assertShows(String text) {
		assertTrue(driver.screenText(), driver.screenText().contains(text));
	}

	@Test
	public void viewChangePushesHistoryAndBackReturns() {
		driver.start().tap("toSecond");
		assertShows("Second view");
		driver.back();
		assertShows("Home view");
		// goBack from the third view returns to the view on top of history, the second.
		driver.tap("toSecond").tap("toThird").tap("goBack");
		assertShows("Second view");
	}

	@Test
	public void clearedHistoryLeavesBackToTheExitDialog() {
		// After history is cleared, back has nothing left but the exit dialog; OK then closes the
		// app.
		driver.start().tap("toSecond").tap("clearHome").back();
		assertShows("Exit App?");
		driver.tap("OK");
		assertNull(driver.current());
	}

	@Test
	public void landscapeViewOpensInLandscapeActivity() {
		driver.start().tap("toWide");
		assertEquals(AppViewControllerActivityLandscape.class, driver.current().getClass());
		assertShows("Wide view");
	}

	@Test
	public void unknownViewSaysSoAndBackLeavesIt() {
		driver.start().event("lost");
		assertShows("View not found: nowhere");
		driver.back();
		assertShows("Home view");
	}

	@Test
	public void backKeyAndBackEventRunRaiseTheViewsBackEvent() {
		driver.start().tap("toSecond").tap("toThird").back();
		// The third view's back event adds a "b" instead of leaving, and runBack raises the same
		// event again.
		assertShows("Third view -b");
		driver.tap("runBack");
		assertShows("Third view -bb");
		// back_event_run clears the back block, so the key goes back in history now.
		driver.back();
		assertShows("Second view");
	}

	@Test
	public void blockTapRunsOnceWithinTheDoubleTapInterval() {
		driver.start().tap("toSecond").tap("toThird");
		// Two quick clicks on the same block view; the expected text ends in one "b" and a
		// newline, so only one run happened.
		driver.blockView("runBack").performClick();
		driver.blockView("runBack").performClick();
		driver.settle(3000);
		assertShows("Third view -b\n");
	}

	@Test
	public void tabsSwitchViewsAndTabSelectMarksATab() {
		driver.start().tap("Second");
		assertShows("Second view");
		// A tab tap both switches the view and marks that tab selected.
		assertTrue(driver.shown("Second").isSelected());
		driver.tap("selectTab");
		assertTrue(driver.shown("Home").isSelected());
		assertFalse(driver.shown("Second").isSelected());
	}

	@Test
	public void backMarksTheTabOfTheViewShown() {
		driver.start().tap("Second").back();
		assertShows("Home view");
		assertTrue(driver.shown("Home").isSelected());
	}

	@Test
	public void menuNavItemViewMenuItemAndSettingsItem() throws Exception {
		String xml = new String(Files.readAllBytes(new File(APP, "app.xml").toPath()), "UTF-8");
		// Switches the tab bar to a menu by replacing "btab" with "menu" and drops
		// hideSettingsMenu="true" so the settings item appears.
		driver.install("app.xml", xml.replace("\"btab\"", "\"menu\"").replace("hideSettingsMenu=\"true\"", ""));
		driver.start().menu("Second");
		assertShows("Second view");
		driver.menu("Third");
		assertShows("Third view");
		driver.menu("Settings");
		assertEquals(Settings.class, driver.current().getClass());
		// view_change "Back" run in the settings leaves them as the back key does
		driver.event("leave");
		assertShows("Third view");
	}

	@Test
	public void viewEventsRunOnLoadAppearAndDisappear() {
		driver.start().tap("toSecond").tap("toThird").tap("goBack");
		// The events key collects one word per view event in the order they ran over the three
		// taps.
		assertEquals("- load appear disappear appear", DictMgr.getInstance().getDictValueForKey("events"));
	}
}
