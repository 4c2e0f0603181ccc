/*
 * Robolectric tests for the data app, each starting it with start() so a test can prepare files
 * first, as the shipped-database test does. start copies the feed files into a fresh temporary
 * folder, has the driver serve that folder before starting, and waits for the first story. Tests
 * then fire named events and compare the whole text of a template block, which encodes cursor
 * index/count, field values and flags. They poll until the text matches because the remote feed
 * arrives over time.
 */
package com.elrevio;

import android.widget.TextView;

import com.elrevio.models.other.App;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The data app: a local SQLite source (Shop/items) and a remote XML feed (News/stories) served here. */
@RunWith(RobolectricTestRunner.class)
public class DataSourceTest {

	/**
	 * A fresh folder per test, so a test that rewrites feed.xml does not affect the others.
	 */
	@Rule
	public TemporaryFolder www = new TemporaryFolder();

	private AppDriver driver;

	private void start() throws Exception {
		// Copied rather than served in place, so a test may overwrite files without changing the
		// checked-in ones.
		for (File file : new File("src/test/resources/apps/data/www").listFiles()) {
			Files.copy(file.toPath(), new File(www.getRoot(), file.getName()).toPath());
		}
		driver = new AppDriver(System.out).install(new File("src/test/resources/apps/data"));
		// The folder is served before start, so the story feed shown at startup can be fetched
		// from it.
		driver.serve(www.getRoot());
		driver.start();
		// Every test begins once the first of two stories has loaded, so later assertions don't
		// race the first fetch.
		shows("story", "story 1/2 Alpha new true visited false");
	}

	private String text(String blockId) {
		// Throws ClassCastException if the block's view is not a TextView.
		return ((TextView) driver.blockView(blockId)).getText().toString();
	}

	/** Waits a while for the remote feed, then asserts what the block shows. */
	private void shows(String blockId, String expected) {
		// At most 40 waits of 250 ms, up to 10 seconds, stopping as soon as the text matches; the
		// final assert then reports the last text shown.
		for (int i = 0; i < 40 && !text(blockId).equals(expected); i++) {
			driver.settle(250);
		}
		assertEquals(expected, text(blockId));
	}

	private void events(String... names) {
		// Events fire in order with no waiting between them, so each sees the state the earlier
		// ones left.
		for (String name : names) {
			driver.event(name);
		}
	}

	@Test
	public void rowsShowThroughTemplates() throws Exception {
		start();
		// Apple is row 1 of 3 with the number 3 and an empty trailing field; info starts with no
		// favourites and every other field blank.
		shows("item", "item 1/3 Apple 3 ");
		shows("info", "faves 0 false  picked  sql  found ");
	}

	@Test
	public void cursorActionsMoveTheRowShown() throws Exception {
		start();
		// previous from the first row wraps to the last, Cherry at 3/3, and next from there wraps
		// back to 1/3.
		events("previous");
		shows("item", "item 3/3 Cherry 2 ");
		events("next");
		shows("item", "item 1/3 Apple 3 ");
		// last, then two nexts: 3 → 1 → 2, so Banana.
		events("last", "next", "next");
		shows("item", "item 2/3 Banana 1 ");
		events("first");
		shows("item", "item 1/3 Apple 3 ");
		events("match");
		shows("item", "item 3/3 Cherry 2 ");
		// match moves the cursor to Cherry and sets found true at the end of the info text.
		assertTrue(text("info").endsWith("found true"));
		events("random");
		// random may land on any of the three rows, so all three are allowed.
		assertTrue(text("item"), text("item").matches("item (1/3 Apple 3|2/3 Banana 1|3/3 Cherry 2) "));
	}

	@Test
	public void filterAndClearFilter() throws Exception {
		start();
		events("next", "filter");
		// filter keeps only Banana, which becomes row 1 of 1.
		shows("item", "item 1/1 Banana 1 ");
		events("clear");
		shows("item", "item 1/3 Apple 3 ");
	}

	@Test
	public void feedActionsOnAFeedWithoutRowsOrQueryManagerSucceed() throws Exception {
		start();
		App app = AppResource.getInstance().getApp();
		// nothing shows News/later, so its first use starts its fetch and it has no rows yet
		assertTrue(app.handleEvent(driver.current(), "visitLater", null));
		assertTrue(app.handleEvent(driver.current(), "clearGone", null));
	}

	@Test
	public void sortByAField() throws Exception {
		start();
		events("sort", "next");
		// After sort, Cherry is second of three.
		shows("item", "item 2/3 Cherry 2 ");
	}

	@Test
	public void restoreGivesBackTheSavedQuery() throws Exception {
		start();
		events("next", "save", "filter", "sort");
		shows("item", "item 1/1 Banana 1 ");
		events("restore");
		// save keeps the query from before filter and sort; restore brings back all three rows
		// with Banana still current, at 2/3.
		shows("item", "item 2/3 Banana 1 ");
	}

	@Test
	public void appendFetchesTheNextPageAndRefreshFetchesAgain() throws Exception {
		start();
		events("more");
		// more appends a page, raising the count from 2 to 3 while the cursor stays on Alpha.
		shows("story", "story 1/3 Alpha new true visited false");
		Files.write(new File(www.getRoot(), "feed.xml").toPath(),
				"<rss><channel><item><guid>d</guid><headline>Delta</headline></item></channel></rss>".getBytes("UTF-8"));
		events("reload");
		// Overwriting feed.xml and firing reload replaces all rows with the single Delta story.
		shows("story", "story 1/1 Delta new true visited false");
	}

	@Test
	public void newAndVisitedMarks() throws Exception {
		start();
		events("visit", "seen");
		// visit and seen clear new and set visited on Alpha only; Beta shows neither mark, and
		// unvisit clears just visited.
		shows("story", "story 1/2 Alpha new false visited true");
		events("next");
		shows("story", "story 2/2 Beta new false visited false");
		events("previous");
		shows("story", "story 1/2 Alpha new false visited true");
		events("unvisit");
		shows("story", "story 1/2 Alpha new false visited false");
	}

	@Test
	public void extraFieldFillsAnEmptyColumn() throws Exception {
		start();
		events("extra");
		// The trailing field, empty on every earlier line, now reads "on sale".
		shows("item", "item 1/3 Apple 3 on sale");
	}

	@Test
	public void sqliteExecuteChangesTheRowsAndReportsTheOutcome() throws Exception {
		start();
		events("sql");
		// sql changes Apple's number from 3 to 9; badSql leaves it at 9 and puts SQLite's error
		// message after "sql" in info.
		shows("item", "item 1/3 Apple 9 ");
		events("badSql");
		assertTrue(text("info"), text("info").startsWith("faves 0 false  picked  sql no such table: nowhere"));
		shows("item", "item 1/3 Apple 9 ");
	}

	@Test
	public void favoritesAddRemoveAndShow() throws Exception {
		start();
		events("fave");
		// The count stays 1 after faving Apple twice, so the second fave adds no duplicate; the
		// flag and name after it follow the current row, and unfave on Banana changes nothing.
		shows("info", "faves 1 true Apple picked  sql  found ");
		events("fave", "next");
		shows("info", "faves 1 false  picked  sql  found ");
		events("unfave", "previous");
		shows("info", "faves 1 true Apple picked  sql  found ");
		events("unfave");
		shows("info", "faves 0 false  picked  sql  found ");
	}

	@Test
	public void dictAddKeepsAValueFromTheRowWithTheQuery() throws Exception {
		start();
		events("next", "pick", "next");
		shows("item", "item 3/3 Cherry 2 ");
		// pick stores Banana's name while on row 2; after moving to Cherry, info still shows
		// Banana.
		shows("info", "faves 0 false  picked Banana sql  found ");
	}

	@Test
	public void filtersOnOneColumnMatchAnyAndOnColumnsAll() throws Exception {
		start();
		events("filter", "orCherry");
		// orCherry adds Cherry on the same column, giving Banana and Cherry; andPrice on another
		// column must also hold, leaving Cherry; clearPrice removes only that column's filter, and
		// onlyCherry leaves Cherry alone.
		shows("item", "item 1/2 Banana 1 ");
		events("andPrice");
		shows("item", "item 1/1 Cherry 2 ");
		events("clearPrice");
		shows("item", "item 1/2 Banana 1 ");
		events("onlyCherry");
		shows("item", "item 1/1 Cherry 2 ");
	}

	@Test
	public void jsonFeedRowsAndASecondaryTableFollowingTheRow() throws Exception {
		start();
		// The event block joins a JSON feed row with the count and a value of a second table that
		// follows the current row: Fair has 2 tags, Race 1.
		shows("event", "event Fair tags 2 food");
		events("nextEvent");
		shows("event", "event Race tags 1 sport");
	}

	@Test
	public void aDatabaseTheAppShipsIsOpenedWithItsRows() throws Exception {
		android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(
				new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "Shop.db"), null);
		db.execSQL("CREATE TABLE items (id INTEGER, name TEXT)");
		db.execSQL("INSERT INTO items VALUES (7, 'Kiwi')");
		db.close();
		start();
		// The database written before start keeps its Kiwi row, first of four, so the app's three
		// rows are added to it; Kiwi has no number, so the text ends in two spaces.
		shows("item", "item 1/4 Kiwi  ");
	}
}
