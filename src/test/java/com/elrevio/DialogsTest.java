/*
 * Drives the dialogs sample app through AppDriver and checks the screen text after each tap or
 * raised event. It covers an action sheet, a dialog block, a plain alert and a confirmation
 * dialog. The setup method installs and starts the app afresh for every test, so no test sees
 * another test's choices.
 */
package com.elrevio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	private AppDriver driver;

	@Before
	public void start() throws Exception {
		driver = new AppDriver(System.out).install(new File("src/test/resources/apps/dialogs")).start();
	}

	/**
	 * Substring match on the whole screen text, so a phrase counts as shown even inside a longer
	 * line.
	 */
	private boolean shows(String text) {
		return driver.screenText().contains(text);
	}

	@Test
	public void actionSheetRunsTheChosenItem() {
		// tap returns the driver, so taps chain; the sheet item "Second" is expected to set the
		// choice text to "second".
		driver.tap("showSheet").tap("Second");
		assertTrue(shows("Choice: second"));
		// Without a tapped view to anchor to, the sheet is a dialog.
		driver.event("sheetEvent");
		assertTrue(shows("Pick one"));
		driver.tap("First");
		assertTrue(shows("Choice: first"));
		// The prompt must be gone after a choice, so the test checks that the sheet was dismissed
		// as well as that the item ran.
		assertFalse(shows("Pick one"));
	}

	@Test
	public void actionSheetOfADialogBlockShowsItsButtons() {
		driver.tap("showDialog");
		assertTrue(shows("Dialog message"));
		// Declining in the dialog is expected to give the same choice text as the sheet's second
		// item.
		driver.tap("Decline");
		assertTrue(shows("Choice: second"));
	}

	@Test
	public void alertShowsThePromptUntilOk() {
		driver.tap("showAlert");
		assertTrue(shows("Hello alert"));
		driver.tap("OK");
		assertFalse(shows("Hello alert"));
	}

	@Test
	public void confirmationDialogRunsTheChosenScript() {
		driver.tap("confirm");
		assertTrue(shows("Really?"));
		driver.tap("No");
		assertTrue(shows("Choice: disagreed"));
		driver.tap("confirm").tap("Yes");
		assertTrue(shows("Choice: agreed"));
	}
}
