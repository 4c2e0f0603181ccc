/*
 * Tests app start-up: which view comes first, the splash screen, parse errors, ad-hoc build
 * expiry, the copying of app constants and the update download. install(...) copies the startup
 * app and installs its app.xml after replacing strings taken in pairs, so each test changes just
 * what it needs. One AppDriver per test instance keeps the app across restart(), which reaches the
 * first-use, update and expiry branches. The update test runs a JDK HttpServer whose answers are
 * steered through the volatile fields served, headStatus and getStatus. The test thread sets these
 * fields and the server thread reads them.
 */
package com.elrevio;

import android.util.Xml;
import android.view.View;
import android.widget.LinearLayout;

import com.elrevio.models.other.scripts.ESImageMap;
import com.elrevio.models.other.scripts.ESPrivateData;
import com.elrevio.models.parsers.AppParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.SAXParserFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	private static final File APP = new File("src/test/resources/apps/startup");
	/**
	 * With this event removed, the app stays on its splash screen, which the splash tests inspect.
	 */
	private static final String LAUNCH = "<event name=\"launch\" method=\"showHome\" />";
	private final AppDriver driver = new AppDriver(System.out);
	/**
	 * The body served for .xml paths. It is volatile because the server thread reads it.
	 */
	private volatile String served;
	/**
	 * Status for HEAD requests. getStatus, below, covers other requests; when it is not 200, the
	 * body is replaced by an error JSON.
	 */
	private volatile int headStatus = 200;
	private volatile int getStatus = 200;

	@Test
	public void shippedAppStartsToItsFirstView() {
		// With nothing installed, the driver runs the app that ships with the build.
		driver.start();
		assertEquals(AppViewControllerActivity.class, driver.current().getClass());
		assertTrue(driver.screenText().contains("Welcome to Brownfield"));
	}

	@Test
	public void installedAppIsTakenAndRunsFirstUseThenAfterUpdate() throws Exception {
		install().start();
		assertEquals(AppViewControllerActivity.class, driver.current().getClass());
		// The first start shows "new;", a plain restart shows nothing, and a version change from
		// 2.0 to 2.1 shows "update;".
		assertEquals("Started: new;\n", driver.screenText());
		driver.restart();
		assertEquals("Started: \n", driver.screenText());
		install("version=\"2.0\"", "version=\"2.1\"").restart();
		assertEquals("Started: update;\n", driver.screenText());
	}

	@Test
	public void splashShowsVersionUnlessHidden() throws Exception {
		install(LAUNCH, "").start();
		assertEquals(View.VISIBLE, splash(R.id.splash_text_banner).getVisibility());
		assertTrue(driver.screenText().contains("2.0.7"));
		// Putting hideVersionNumber in front of the build attribute hides the version banner.
		install(LAUNCH, "", "build=", "hideVersionNumber=\"true\" build=").restart();
		assertEquals(View.GONE, splash(R.id.splash_text_banner).getVisibility());
	}

	@Test
	public void appWithEmptyScriptsIsParsed() throws Exception {
		install(LAUNCH, "").install("app.json", "{\"scripts\": {}}").start();
		assertTrue(driver.screenText().contains("2.0.7"));
	}

	@Test
	public void updateNoticePositionPlacesTheLoadingIndicator() throws Exception {
		// A positive position selects the top indicator, with a margin of that percent of the
		// height; for a height of 800, 25 gives 800 / 4 = 200.
		install(LAUNCH, "", "build=", "updateNoticePosition=\"25\" build=").start();
		View top = splash(R.id.loading_top);
		assertEquals(View.VISIBLE, top.getVisibility());
		assertEquals(View.GONE, splash(R.id.loading_center).getVisibility());
		assertEquals(AppResource.getHeight() / 4, ((LinearLayout.LayoutParams) top.getLayoutParams()).topMargin);
		// A negative position selects the bottom indicator, placed so that its bottom edge is that
		// percent above the screen's bottom; for a height of 800, -10 puts the edge at 800 - 80 =
		// 720.
		install(LAUNCH, "", "build=", "updateNoticePosition=\"-10\" build=").restart();
		View bottom = splash(R.id.loading_bottom);
		assertEquals(View.VISIBLE, bottom.getVisibility());
		assertEquals(View.GONE, splash(R.id.loading_top).getVisibility());
		View indicator = bottom.findViewById(R.id.splash_loading_img);
		int[] at = new int[2];
		indicator.getLocationOnScreen(at);
		// at[1] is the indicator's top on screen; adding its height gives its bottom edge.
		assertEquals(AppResource.getHeight() - AppResource.getHeight() / 10, at[1] + indicator.getHeight());
	}

	@Test
	public void backOnTheSplashOpensTheExitDialog() throws Exception {
		install(LAUNCH, "").start();
		driver.back();
		assertTrue(driver.screenText().contains("Exit App?"));
		driver.tap("OK");
		assertNull(driver.current());
	}

	@Test
	public void parseErrorIsReportedAndGoneOnceTheFileIsMended() throws Exception {
		// The misspelt closing tag makes app.xml invalid, and the error names the line where
		// parsing fails.
		install("</view>", "</vew>").start();
		assertTrue(driver.screenText().contains("The app could not be loaded.\napp.xml error at line 3"));
		AppResource.exitApp(); // and back from the launcher, in the same process
		driver.settle(3000);
		// The valid file installed again starts normally in the same process.
		install().start();
		assertEquals("Started: new;\n", driver.screenText());
	}

	@Test
	public void adHocBuildWarnsFromDay21AndExitsPastDay30() throws Exception {
		// Built 20 days ago there is no warning. At 21 days a warning shows 30 - 21 = 9 days left.
		// At 31 days the build has expired, and Close ends the app, so there is no current
		// activity.
		install().adHocBuild(builtDaysAgo(20)).start();
		assertEquals("Started: new;\n", driver.screenText());
		driver.adHocBuild(builtDaysAgo(21)).restart();
		assertTrue(driver.screenText().contains("This is a test app build and will expire in 9 days"));
		driver.tap("Okay");
		assertEquals("Started: \n", driver.screenText());
		driver.adHocBuild(builtDaysAgo(31)).restart();
		assertTrue(driver.screenText().contains("This test build has expired."));
		driver.tap("Close");
		assertNull(driver.current());
	}

	@Test
	public void appStartCopiesThePrivateDataAndImageMap() {
		// Fresh empty maps, so the checks below pass only if start-up replaced them with the app's
		// own.
		ESPrivateData.ESAppSecrets = new HashMap<String, char[]>();
		ESImageMap.ImageNameToFileNameMap = new HashMap<String, String>();
		driver.start();
		// The app's map is assigned by reference, so it is the same instance, not a copy.
		assertSame(com.fenbenor.brownfield.appsettings.ESPrivateData.ESAppSecrets, ESPrivateData.ESAppSecrets);
		assertEquals("mf_36977_1384125.png", ESImageMap.ImageNameToFileNameMap.get("wx_100.png"));
	}

	@Test
	@Config(shadows = JdkXml.class)
	public void updateReplacesTheAppFilesOnlyWhenValid() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<String>();
		served = read("app.xml").replace("Started:", "Updated:");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/app", exchange -> {
			requests.add(exchange.getRequestURI().getPath());
			// The body is the error JSON when getStatus is not 200, served for .xml paths, and
			// otherwise the app.json that carries updateUrl.
			byte[] body = (getStatus != 200 ? "{\"error\": \"denied\"}" : exchange.getRequestURI().getPath().endsWith(".xml") ? served : json(server)).getBytes("UTF-8");
			boolean head = exchange.getRequestMethod().equals("HEAD");
			// A length of -1 tells HttpServer to send no body, as a HEAD answer needs.
			exchange.sendResponseHeaders(head ? headStatus : getStatus, head ? -1 : body.length);
			exchange.getResponseBody().write(head ? new byte[0] : body);
			exchange.close();
		});
		server.start();
		try {
			// Although app.json names an update URL, the first start sends no request while the
			// update token is empty.
			driver.adHocBuild(builtDaysAgo(0)).install(APP).install("app.json", json(server)).start();
			assertEquals("Started: new;\n", driver.screenText());
			assertTrue(requests.isEmpty());
			// With a token set, the restart downloads served, whose views say "Updated:".
			ESPrivateData.appUpdateToken = "token";
			driver.restart();
			assertEquals("Updated: \n", driver.screenText());
			// A cut-off app.xml fails to parse: the previous version stays in use and a toast
			// reports the failure.
			served = "<app id=\"startup\"";
			driver.restart();
			assertEquals("Updated: \n", driver.screenText());
			assertEquals("Failed to Update App Xml", ShadowToast.getTextOfLatestToast());
			// With a 403 and the error body, the app.json on disk still holds the app's own
			// content.
			getStatus = 403;
			driver.restart();
			assertTrue(new String(Files.readAllBytes(new File(AppParser.JSON_PATH).toPath()), "UTF-8").contains("showHome"));
			// A HEAD answer of 200 means an update is there; 304 means none.
			assertTrue(AppParser.checkIfNewUpdateOnServer());
			headStatus = 304;
			assertFalse(AppParser.checkIfNewUpdateOnServer());
			requests.clear();
			// Getting the parser reads the local copy and asks the server nothing.
			AppParser.getApplXmlPullParser();
			assertTrue(requests.isEmpty());
		} finally {
			// The token is static, so it is reset here so that other tests start without one.
			ESPrivateData.appUpdateToken = "";
			server.stop(0);
		}
	}

	private String json(HttpServer server) throws IOException {
		// The regex "\\{" matches the first brace, so updateUrl becomes the first key of the
		// top-level object.
		return read("app.json").replaceFirst("\\{", "{\"updateUrl\": \"http://127.0.0.1:" + server.getAddress().getPort() + "/app\",");
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(APP, name).toPath()), "UTF-8");
	}

	/** Installs the startup app, its app.xml with each pair of strings replaced. */
	private AppDriver install(String... replacements) throws Exception {
		String xml = read("app.xml");
		// Arguments are (old, new) pairs, and each old string is replaced wherever it occurs. An
		// odd count makes replacements[i + 1] throw ArrayIndexOutOfBoundsException.
		for (int i = 0; i < replacements.length; i += 2) {
			xml = xml.replace(replacements[i], replacements[i + 1]);
		}
		// The whole directory is installed first, then the edited app.xml is installed over it.
		return driver.install(APP).install("app.xml", xml);
	}

	private View splash(int id) {
		// Fails unless the splash activity is current, so the lookup never searches another
		// screen.
		assertEquals(SplashScreenActivity.class, driver.current().getClass());
		return driver.current().findViewById(id);
	}

	/** An ad-hoc build's date, MM-dd-yyyy. */
	private static String builtDaysAgo(int days) {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
		// The date is formatted in GMT. days * 86400000L is computed as long: 31 days is
		// 2,678,400,000 ms, which would overflow an int.
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(System.currentTimeMillis() - days * 86400000L));
	}

	/** android.util.Xml.parse stands on the platform's native expat, which Robolectric lacks; the JDK's SAX parser stands in. */
	@Implements(Xml.class)
	public static class JdkXml {
		@Implementation
		protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler handler) throws Exception {
			XMLReader reader = SAXParserFactory.newDefaultInstance().newSAXParser().getXMLReader();
			reader.setContentHandler(handler);
			reader.parse(new InputSource(in));
		}
	}
}
