/*
 * Checks what the reporting test app sends to the Google Analytics trackers and to
 * RecordingReportingMgr. start() installs the app (optionally with a replaced app.xml), starts it,
 * and then drains the trackers' hits, so each test sees only the hits its own taps cause. Expected
 * hits are built as maps by screen, event and share, and compared in order with hits(). The
 * "record" reports are compared through the static REPORTS list, which start() clears.
 */
package com.elrevio;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ReportingTest {

	private static final File APP = new File("src/test/resources/apps/reporting");

	private AppDriver start(String appXml) throws Exception {
		RecordingReportingMgr.REPORTS.clear();
		AppDriver driver = new AppDriver(System.out).install(APP).install("app.xml", appXml).start();
		// Discards the hits from start-up.
		hits();
		return driver;
	}

	private AppDriver start() throws Exception {
		return start(new String(Files.readAllBytes(new File(APP, "app.xml").toPath()), "UTF-8"));
	}

	/** The hits sent since the last call. */
	private static List<Map<String, String>> hits() {
		List<Map<String, String>> hits = new ArrayList<>();
		// Each tracker's hits are taken and then cleared, so a hit is returned by only one call.
		for (Tracker tracker : GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication()).getTrackers()) {
			hits.addAll(tracker.getHits());
			tracker.clearHits();
		}
		return hits;
	}

	private static Map<String, String> screen(String name) {
		// Map.of builds immutable maps that compare by their entries, so the order of keys does
		// not matter.
		return Map.of("hitType", "screenview", "screenName", name);
	}

	private static Map<String, String> event(String screen, String category, String action, String label, String value) {
		return Map.of("hitType", "event", "screenName", screen, "category", category, "action", action, "label", label, "value", value);
	}

	private static Map<String, String> share(String type, String label) {
		// Share events have no screenName key, so a hit that carries one would not match.
		return Map.of("hitType", "event", "category", "logShare", "action", type, "label", label, "value", "-2");
	}

	@Test
	public void viewSwitchSendsScreenViews() throws Exception {
		start().tap("next");
		// Switching view gives a screen view, then a start and a stop lifecycle event, all under
		// the new screen's name.
		assertEquals(Arrays.asList(screen("Second"), event("Second", "lifecycle", "activity start", "activity name", "2"),
				event("Second", "lifecycle", "activity stop", "activity name", "2")), hits());
	}

	@Test
	public void viewLogSendsCurrentView() throws Exception {
		start().tap("viewLog");
		assertEquals(Arrays.asList(screen("HomeScreen")), hits());
	}

	@Test
	public void eventLogReportsUserObject() throws Exception {
		start().tap("eventLog");
		// The event log reaches only the record manager; Google Analytics gets nothing.
		assertEquals(Arrays.asList("userObjectType article 42"), RecordingReportingMgr.REPORTS);
		assertEquals(Collections.emptyList(), hits());
	}

	@Test
	public void googleAnalyticsEventSendsItsValues() throws Exception {
		start().tap("gaEvent");
		assertEquals(Arrays.asList(event("Promo", "promo", "open", "banner", "7")), hits());
	}

	@Test
	public void sessionStartAndEndAreReported() throws Exception {
		start().tap("startSession").tap("endSession");
		assertEquals(Arrays.asList("sessionStart US dax1", "sessionEnd"), RecordingReportingMgr.REPORTS);
	}

	@Test
	public void emailSmsAndShareReportRequestedShares() throws Exception {
		AppDriver driver = start().tap("mail").tap("text").tap("share");
		assertEquals(Arrays.asList(share("email", "mailHome"), share("sms", "smsHome"), share("share", "shareHome")), hits());
		// Mail, text and share each open an intent outside the app: three taps, three intents.
		assertEquals(3, driver.outsideIntents.size());
	}

	@Test
	public void containerSetBlockReportsBlockAsView() throws Exception {
		AppDriver driver = start().tap("swap");
		assertEquals(Arrays.asList(screen("Detail")), hits());
		assertNotNull(driver.blockView("detail"));
	}

	@Test
	public void unknownReportingTypeIsLeftOut() throws Exception {
		String appXml = new String(Files.readAllBytes(new File(APP, "app.xml").toPath()), "UTF-8");
		// With an unknown type, the record manager is not created, so no reports are kept, yet the
		// screen view still reaches Google Analytics.
		AppDriver driver = start(appXml.replace("type=\"record\"", "type=\"nosuch\""));
		driver.tap("startSession").tap("viewLog");
		assertEquals(Collections.emptyList(), RecordingReportingMgr.REPORTS);
		assertEquals(Arrays.asList(screen("HomeScreen")), hits());
	}
}
