/*
 * Exercises the JavaScript action and URLRequest against a local JDK HttpServer. Before each test
 * a new server starts on a free port. Its handler records each request URI in hits and answers
 * "nope", with status 200 for /ping and 404 for any other path. The first test runs the script app
 * end to end, the second calls ExecuteJavascriptAction directly, and the third drives URLRequest
 * with a delegate that appends each outcome to one string.
 */
package com.elrevio;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.elrevio.managers.DictMgr;
import com.elrevio.models.other.scripts.ExecuteJavascriptAction;
import com.elrevio.util.URLRequest;
import com.elrevio.util.URLRequestDelegate;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.elrevio.ValuesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

	private final List<String> hits = new CopyOnWriteArrayList<>();
	private HttpServer server;
	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port; url is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.add(exchange.getRequestURI().toString());
			byte[] body = "nope".getBytes("UTF-8");
			// The body is the same for every path; only the status code differs.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ping") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void javascriptWorksWithTheAppsValuesThePageAndAServer() throws Exception {
		AppDriver driver = new AppDriver(System.out).install(new File("src/test/resources/apps/script"));
		// The server address goes into the dictionary after install and before start, so the
		// script's request reaches this server.
		DictMgr.getInstance().setDictValue("serverUrl", url);
		driver.start().tap("run").tap("run");
		assertEquals("count=2 sum=5", text(driver, "count"));

		driver.tap("call");
		// The page's WebView is the first child of the "page" block.
		WebView page = (WebView) ((ViewGroup) driver.blockView("page")).getChildAt(0);
		assertEquals("javascript:show('2', 2)", shadowOf(page).getLastLoadedUrl());

		driver.tap("ping");
		// The ping request arrives asynchronously; the loop waits up to 40 rounds of 250 ms for
		// it.
		for (int i = 0; i < 40 && hits.isEmpty(); i++) {
			driver.settle(250);
		}
		assertEquals("[/ping?count=2]", hits.toString());
	}

	@Test
	public void javascriptKeepsItsGlobalsAndAFailingScriptDoesNotStopTheActions() {
		new AppDriver(System.out);
		// The three scripts share one set of globals, so kept is still 41 in the third. A script
		// that throws still returns true.
		assertTrue(javascript("var kept = 41;"));
		assertTrue(javascript("throw new Error('broken');"));
		assertTrue(javascript("ESLib.setValue('answer', String(kept + 1));"));
		assertEquals("42", DictMgr.getInstance().getDictValueForKey("answer"));
	}

	private static boolean javascript(String code) {
		ExecuteJavascriptAction action = new ExecuteJavascriptAction();
		action.putAttribute("javascript", code);
		return action.exec(RuntimeEnvironment.getApplication(), null);
	}

	@Test
	public void urlRequestsReportErrorsAndAnswersOtherThanOk() {
		final StringBuilder outcome = new StringBuilder();
		URLRequestDelegate delegate = new URLRequestDelegate() {
			public void finishWithData(URLRequest request, StringBuilder data) {
				outcome.append(request.getStatusCode()).append(' ').append(data).append(';');
			}

			public void finishWithFile(String filepath) {
				outcome.append("file ").append(filepath).append(';');
			}

			public void failedWithError(URLRequest request, String error) {
				outcome.append("error ").append(error).append(';');
			}
		};
		new URLRequest(url + "/missing").execute(delegate);
		new URLRequest("ftp://127.0.0.1/x").execute(delegate);
		URLRequest saved = new URLRequest(url + "/gone");
		saved.setDestinationPath(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone").getPath());
		saved.execute(delegate);
		// Both the 404 and the saved 404 reach finishWithData with status and body, and the saved
		// request never reaches finishWithFile. The ftp URL ends in failedWithError.
		assertEquals("404 nope;error Invalid URL: ftp://127.0.0.1/x;404 nope;", outcome.toString());
	}
}
