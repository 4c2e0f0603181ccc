/*
 * Drives the purchase test app through AppDriver under Robolectric and checks two things after a
 * tap: what the billing store stub was last asked, and what the screen then shows. Most tests
 * begin with start(), which empties the shared report list, dates the build to today, installs the
 * app and starts it. In the unshadowed tests, the stub's purchases end as failed.
 * paidProductIsOwnedUntilConsumed shadows the store with PaidStore so that payment succeeds. The
 * ad tests compare the strings that RecordingReportingMgr collects in its static list.
 */
package com.elrevio;

import android.app.Activity;

import com.elrevio.stubs.store.BillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurchaseAdsTest {

	/**
	 * The path is relative, so the tests must run with the module root as working directory.
	 */
	private static final File APP = new File("src/test/resources/apps/purchase");

	private static AppDriver start() throws Exception {
		// REPORTS is static and outlives each test, so clearing it here keeps an earlier test's
		// reports out of this test's assertions.
		RecordingReportingMgr.REPORTS.clear();
		// An ad-hoc build made today.
		String today = new java.text.SimpleDateFormat("MM-dd-yyyy", java.util.Locale.US).format(new java.util.Date());
		return new AppDriver(System.out).adHocBuild(today).install(APP).start();
	}

	private static String lastStoreRequest() {
		// BillingStore keeps each request as text, such as "buy inapp 1", and the last entry is
		// the newest. On an empty list, get(-1) throws IndexOutOfBoundsException.
		List<String> requests = BillingStore.getInstance(RuntimeEnvironment.getApplication()).getRequests();
		return requests.get(requests.size() - 1);
	}

	private static String read(String name) throws Exception {
		// Reads an app file as UTF-8 text so that a test can edit it and install it again.
		return new String(Files.readAllBytes(new File(APP, name).toPath()), "UTF-8");
	}

	@Test
	public void purchaseAnswersUnpaid() throws Exception {
		AppDriver driver = start().tap("buy");
		// The request names the action, the product type and the product id. A subscription gives
		// "buy subs monthly" instead.
		assertEquals("buy inapp 1", lastStoreRequest());
		assertTrue(driver.screenText().contains("Purchase of 1: failed"));
		assertTrue(driver.screenText().contains("Owned: false"));
	}

	@Test
	public void onetimePurchaseAnswersUnpaid() throws Exception {
		AppDriver driver = start().tap("buyOnetime");
		assertEquals("buy inapp 2", lastStoreRequest());
		assertTrue(driver.screenText().contains("Purchase of 2: failed"));
	}

	@Test
	public void subscriptionAnswersUnpaid() throws Exception {
		AppDriver driver = start().tap("subscribe");
		assertEquals("buy subs monthly", lastStoreRequest());
		assertTrue(driver.screenText().contains("Purchase of monthly: failed"));
	}

	@Test
	public void restoreLeavesNothingOwned() throws Exception {
		AppDriver driver = start().tap("restore");
		// Restoring with nothing bought shows no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(driver.screenText().contains("Owned: false"));
	}

	@Test
	public void consumeTemplateAsksTheStore() throws Exception {
		AppDriver driver = start().tap("consume");
		assertEquals("consume 1", lastStoreRequest());
		assertTrue(driver.screenText().contains("Consume: CONSUME_REQUESTED"));
	}

	@Test
	public void interstitialAdNeverFills() throws Exception {
		start().tap("ad");
		// The targeting object is printed as JSON text, which is why the slashes of
		// /1234/interstitial appear escaped.
		assertEquals(Arrays.asList("adNoFill google banner {\"ad_unit_id\":\"\\/1234\\/interstitial\"}"), RecordingReportingMgr.REPORTS);
	}

	@Test
	public void releaseBuildRequestsTheAdToo() throws Exception {
		// This test builds its own driver instead of calling start(), so the list must be cleared
		// here.
		RecordingReportingMgr.REPORTS.clear();
		// This is a release build: there is no adHocBuild call, and both files are installed as
		// strings. The ad is still requested and reported once as no-fill.
		new AppDriver(System.out).install("app.xml", read("app.xml")).install("app.json", read("app.json")).start().tap("ad");
		assertEquals(Arrays.asList("adNoFill google banner {\"ad_unit_id\":\"\\/1234\\/interstitial\"}"), RecordingReportingMgr.REPORTS);
	}

	@Test
	public void purchaseWithoutProductFailsWithoutAskingTheStore() throws Exception {
		AppDriver driver = new AppDriver(System.out).install(APP)
				.install("app.json", read("app.json").replace("\"product\": \"1\", ", "")).start();
		// The last request is taken before the tap, so an unchanged value afterwards shows the tap
		// asked nothing. This needs at least one request from start-up, or lastStoreRequest
		// throws.
		String asked = lastStoreRequest();
		driver.tap("buy");
		assertEquals(asked, lastStoreRequest());
		assertTrue(driver.screenText().contains("Purchase of : failed"));
	}

	/** A store that takes the payment, for this test only. */
	@Implements(BillingStore.class)
	public static class PaidStore {
		@Implementation
		protected void launchPurchaseFlow(Activity activity, String productId, String type, BillingStore.PurchaseListener listener) {
			// Answers at once with RESULT_OK and a fixed token, so the purchase completes inside
			// the tap.
			listener.onPurchaseFinished(BillingStore.RESULT_OK, productId, "token");
		}
	}

	@Test
	@Config(instrumentedPackages = "com.elrevio.stubs.store", shadows = PaidStore.class)
	public void paidProductIsOwnedUntilConsumed() throws Exception {
		AppDriver driver = start().tap("buy");
		assertTrue(driver.screenText().contains("Purchase of 1: purchased"));
		assertTrue(driver.screenText().contains("Owned: true"));
		// Each OK dismisses the result dialog of the previous action. After consume, restore
		// reports the product as no longer owned.
		driver.tap("OK").tap("consume").tap("OK").tap("restore");
		assertTrue(driver.screenText().contains("Owned: false"));
	}
}
