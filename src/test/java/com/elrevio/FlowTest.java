/*
 * Checks script flow in the flow sample app through the text of a state block that lists several
 * keys. Taps drive conditions, timers and hooks. A second test checks the condition rules on a
 * bare script with no app running.
 */
package com.elrevio;

import com.elrevio.models.other.scripts.Script;
import com.elrevio.models.other.scripts.SetValueForKeyAction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static com.elrevio.ValuesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FlowTest {

	@Test
	public void scriptsRunAfterTheSwitchOnConditionsTimersAndHooks() throws Exception {
		AppDriver driver = new AppDriver(System.out).install(new File("src/test/resources/apps/flow")).start();
		// Every key starts empty before any tap.
		assertEquals("seen=Home Screen n= size= checks= ticks= hook= post=", text(driver, "state"));

		driver.tap("more");
		// Each "more" tap adds 4 to n and one to checks; size turns from small to big between 4
		// and 8.
		assertEquals("seen=Home Screen n=4 size=small checks=1 ticks= hook= post=", text(driver, "state"));
		driver.tap("more");
		assertEquals("seen=Home Screen n=8 size=big checks=2 ticks= hook= post=", text(driver, "state"));

		// A timer stopped right after starting must leave ticks empty even after 3 s of settling.
		driver.tap("start").tap("stop").settle(3000);
		assertTrue(text(driver, "state").contains("ticks= "));
		driver.tap("start").tap("start");
		// Polls up to 40 times 500 ms for the first tick, then waits 5 s more; "ticks=1 " with its
		// trailing space rules out a second tick after a double start.
		for (int i = 0; i < 40 && !text(driver, "state").contains("ticks=1"); i++) {
			driver.settle(500);
		}
		driver.settle(5000);
		assertTrue(text(driver, "state").contains("ticks=1 "));

		driver.tap("hooks");
		assertEquals("seen=Home Screen n=8 size=big checks=2 ticks=1 hook=n is 8 post=home", text(driver, "state"));
	}

	@Test
	public void conditionRules() {
		// The expected rules: a null condition is enabled; eq ignores case; gtm and eqm compare
		// numbers, so "" exceeds -1 and "2" equals "2.0", while non-numbers never match; an
		// unknown condition is disabled.
		assertTrue(enabled(null, "a", "b"));
		assertTrue(enabled("eq", "Yes", "yES"));
		assertFalse(enabled("ne", "a", "A"));
		assertTrue(enabled("not empty", "x", null));
		assertFalse(enabled("empty", "x", null));
		assertTrue(enabled("gtm", "", "-1"));
		assertTrue(enabled("eqm", "2", "2.0"));
		assertFalse(enabled("eqm", "abc", "abc"));
		assertFalse(enabled("between", "1", "2"));
	}

	/**
	 * Builds a bare SetValueForKeyAction carrying only the condition attributes and asks whether
	 * it is enabled.
	 */
	private static boolean enabled(String condition, String left, String right) {
		Script script = new SetValueForKeyAction();
		script.putAttribute("condition", condition);
		script.putAttribute("when_value_1", left);
		script.putAttribute("when_value_2", right);
		return script.isEnabled();
	}
}
