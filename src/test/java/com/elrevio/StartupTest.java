package com.elrevio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Test
	public void shippedAppStartsToItsFirstView() {
		AppDriver driver = new AppDriver(System.out).start();
		assertEquals(AppViewControllerActivity.class, driver.current().getClass());
		assertTrue(driver.screenText().contains("Welcome to Brownfield"));
	}
}
