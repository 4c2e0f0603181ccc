/*
 * Drives the pattern sample app, where lists, horizontal lists, pagers and grids repeat cell
 * layouts over records of a data source. It checks the screen text, pager positions and the pause
 * and resume state of web views. The setup method installs and starts the app afresh, and each
 * test raises an event to show the layout it needs. The "Current" line reflects the data source
 * cursor, so taps and swipes that move the cursor show up there.
 */
package com.elrevio;

import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pattern layouts over data: app in src/test/resources/apps/pattern. */
@RunWith(RobolectricTestRunner.class)
public class PatternTest {
	private AppDriver driver;

	@Before
	public void startApp() throws Exception {
		driver = new AppDriver(System.out).install(new File("src/test/resources/apps/pattern")).start();
	}

	/**
	 * The screen text is the failure message, so a failed check shows what was on screen.
	 */
	private void assertShown(String text) {
		assertTrue(driver.screenText(), driver.screenText().contains(text));
	}

	@Test
	public void listShowsOnePatternPerRowAndKeepsTheCursor() {
		// Rows appear in record order, one line each, and the cursor starts on the first record.
		assertShown("Current Apple\nRow Apple\nRow Banana\nRow Cherry\n");
	}

	@Test
	public void tapOnARowMovesTheCursorAndRunsItsTapEvent() {
		driver.tap("Row Banana");
		assertShown("Current Banana");
	}

	@Test
	public void cellThatIgnoresTheDataSourceTakesNoRecord() {
		driver.event("showLabelled");
		// Each "Fruit" label cell consumes no record, so the rows still read Apple, Banana, Cherry
		// in order.
		assertShown("Fruit\nRow Apple\nRow Banana\nFruit\nRow Cherry\n");
	}

	@Test
	public void horizontalListTapsAndSwipes() {
		driver.event("showHorizontal");
		assertShown("Cell Apple\nCell Banana\nCell Cherry\n");
		driver.tap("Cell Cherry");
		assertShown("Current Cherry");
		// Swiping the list left by 200 px is expected to bring the cursor back to Apple.
		driver.swipe("hlist", -200, 0);
		assertShown("Current Apple");
	}

	@Test
	public void pagesSwipeToTheNextRecord() {
		driver.event("showPages").swipe("pager", -200, 0);
		// The pager moves to index 1, the second record, and the cursor follows it.
		assertEquals(1, ((ViewPager) driver.blockView("pager")).getCurrentItem());
		assertShown("Current Banana");
	}

	@Test
	public void swipePausesThePageLeftAndResumesThePageShown() {
		driver.event("showHtmlPages");
		WebView first = pageWeb();
		driver.swipe("htmlPages", -200, 0);
		// The page swiped away must be paused and the page now shown must not be; swiping back
		// resumes the first page.
		assertTrue(shadowOf(first).wasOnPauseCalled());
		assertFalse(shadowOf(pageWeb()).wasOnPauseCalled());
		driver.swipe("htmlPages", 200, 0);
		assertTrue(shadowOf(first).wasOnResumeCalled());
	}

	/**
	 * The page's WebView is the first child of the pageHtml block view; it is fetched again after
	 * a swipe to get the page now shown.
	 */
	private WebView pageWeb() {
		return (WebView) ((ViewGroup) driver.blockView("pageHtml")).getChildAt(0);
	}

	@Test
	public void staticPatternsOnPagesLeaveTheCursorWhereItWas() {
		driver.event("showBoxes").event("showCurrent");
		assertShown("Current Apple");
	}

	@Test
	public void pagesOfTwoCellsTakeTwoRecordsEachAndRefresh() {
		driver.event("showPairs");
		// Three records over pages of two cells give two pages.
		assertEquals(2, ((ViewPager) driver.blockView("pairs")).getAdapter().getCount()); // 3 records
		driver.event("refreshPairs"); // renames Cherry; the second cell's block has no controller
		assertShown("Cell Apple\nCell Cranberry\n");
	}

	@Test
	public void moreFetchesTheNextResults() {
		driver.event("showMore");
		assertShown("Feed Fig\nFeed Grape\nFeed Kiwi\nFeed Lemon\n");
		// The loading row must be gone once the next results have arrived.
		assertFalse(driver.screenText().contains("Loading"));
	}

	@Test
	public void horizontalListWhoseItemsAllFitFetchesTheNextResults() {
		driver.event("showHMore");
		assertShown("Feed Fig\nFeed Grape\nFeed Kiwi\nFeed Lemon\n");
	}

	@Test
	public void failedFetchOffersATapToLoadMore() throws Exception {
		// Deleting page2.xml makes the next fetch fail; reinstalling the app folder before the tap
		// puts it back, so the retry succeeds.
		new File(RuntimeEnvironment.getApplication().getFilesDir(), "page2.xml").delete();
		driver.event("showMore");
		assertShown("Feed Grape\nTap to load more");
		driver.install(new File("src/test/resources/apps/pattern")).tap("Tap to load more");
		assertShown("Feed Grape\nFeed Kiwi\nFeed Lemon\n");
		assertFalse(driver.screenText().contains("Tap to load more"));
	}

	@Test
	public void emptyDataSourceShowsTheEmptyResultTextUntilRowsCome() {
		driver.event("showEmpty");
		assertShown("Nothing here");
		driver.event("fillNone");
		assertShown("None Olive");
		assertFalse(driver.screenText().contains("Nothing here"));
	}

	@Test
	public void cellsPastTheLastRecordAreHidden() {
		driver.event("showGrid");
		String text = driver.screenText();
		assertTrue(text, text.contains("Cell Apple\nCell Banana\nCell Cherry\n"));
		// Splitting on "Cell " with limit -1 keeps trailing parts, so the number of pieces minus
		// one counts the occurrences; exactly 3 means the cells past the last record show nothing.
		assertEquals(text, 3, text.split("Cell ", -1).length - 1);
	}

	@Test
	public void rowsShowWhenACellsBlockHasNoController() {
		driver.event("showGaps");
		assertShown("Cell Apple\nCell Cherry\n");
	}

	@Test
	public void pullToRefreshShowsRowsAddedMeanwhile() {
		driver.event("showPull").event("addRow");
		// The added row stays hidden until a downward swipe of 250 px pulls the list to refresh.
		assertFalse(driver.screenText().contains("Cell Date"));
		driver.swipe("pull", 0, 250);
		assertShown("Cell Apple\nCell Banana\nCell Cherry\nCell Date\n");
	}
}
