/*
 * Robolectric tests that install the blocks app through AppDriver before each test and check both
 * the Android views built for its blocks and the effects of their events. Views are found by block
 * id with driver.blockView. Text input and iterating HTML blocks hold their EditText or WebView as
 * the first child of the block's view group, so tests unwrap them with getChildAt(0). Events come
 * from taps, typed text, named events, key presses, direct controller calls and WebView URL loads.
 */
package com.elrevio;

import android.graphics.Matrix;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.elrevio.managers.DictMgr;
import com.elrevio.models.blocks.Block;
import com.es.customlayouts.reveal.RevealController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The content blocks of app "blocks": text, button, text input, stack, reveal, iterating HTML. */
@RunWith(RobolectricTestRunner.class)
public class BlocksTest {

	private AppDriver driver;

	@Before
	public void startApp() throws Exception {
		driver = new AppDriver(System.out).install(new File("src/test/resources/apps/blocks")).start();
	}

	/**
	 * Casts the block's view to TextView; for blocks whose view is another kind this throws
	 * ClassCastException.
	 */
	private TextView text(String blockId) {
		return (TextView) driver.blockView(blockId);
	}

	@Test
	public void textBlockShowsItsExpandedTextWithFontAndAlignment() {
		TextView title = text("title");
		// Before any event the expanded text ends with a space and nothing after it.
		assertEquals("Hello ", title.getText().toString());
		// Masks out vertical gravity so only the horizontal centring is compared.
		assertEquals(Gravity.CENTER_HORIZONTAL, title.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(1, title.getMaxLines());
		assertTrue(title.getTypeface().isBold());
	}

	@Test
	public void buttonShowsItsLabelAndRunsItsTapEvent() {
		assertTrue(driver.screenText().contains("Tap me"));
		driver.tap("go");
		assertEquals("Hello button", text("title").getText().toString());
	}

	@Test
	public void textInputStoresItsTextUnderItsKey() {
		driver.type("nameInput", "World");
		assertEquals("World", DictMgr.getInstance().getDictValueForKey("name"));
	}

	@Test
	public void numericTextInputAsksForANumber() {
		EditText field = (EditText) ((ViewGroup) driver.blockView("amountInput")).getChildAt(0);
		// Masks to the input class so variation flags set on the field don't affect the
		// comparison.
		assertEquals(InputType.TYPE_CLASS_NUMBER, field.getInputType() & InputType.TYPE_MASK_CLASS);
	}

	@Test
	public void enterOnAnEmptyTextInputShowsOneAlert() {
		EditText field = (EditText) ((ViewGroup) driver.blockView("nameInput")).getChildAt(0);
		// Down and up of Enter are both sent, as a real key press does; an empty field must yield
		// exactly one dialog, not one per key event.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void stackLaysOutItsSubBlocksSideBySide() {
		// Side by side means the right block starts further right than the left one.
		assertTrue(driver.blockView("right").getX() > driver.blockView("left").getX());
	}

	@Test
	public void stackWeightsShareWhatItsPercentChildLeaves() {
		int one = driver.blockView("one").getWidth(), two = driver.blockView("two").getWidth();
		// The percent child and the two weighted children fill the stack exactly, and two must be
		// twice one within 1 px of rounding, e.g. 600 px split as half 300, one 100, two 200.
		assertEquals(driver.blockView("weights").getWidth(), driver.blockView("half").getWidth() + one + two);
		assertEquals(2 * one, two, 1);
	}

	@Test
	public void linearLayoutIsNoBlockTypeOfItsOwn() {
		// A type of linearLayout yields the plain Block class, not a subclass; the attributes are
		// put in a mutable HashMap.
		assertEquals(Block.class, Block.getBlockWithAttributes(new HashMap<>(Map.of("type", "linearLayout"))).getClass());
	}

	@Test
	public void revealToggleMovesTheTopBlockAside() {
		// Closed, the top block sits at x 0; the toggle opens it to some positive x, and
		// moveReveal shifts it by exactly 40 more.
		assertEquals(0f, driver.blockView("contentPane").getX(), 0f);
		driver.tap("toggle");
		float x = driver.blockView("contentPane").getX();
		assertTrue(x > 0);
		driver.event("moveReveal");
		assertEquals(x + 40, driver.blockView("contentPane").getX(), 0f);
	}

	@Test
	public void revealToggleAnimatesFromWhereTheTopBlockIs() {
		((RevealController) ((AppViewControllerActivity) driver.current()).getControllerForBlock("reveal")).translateX(0);
		Animation move = driver.blockView("contentPane").getAnimation();
		// An Animation must be initialized before getTransformation; zero sizes suffice for a
		// translation.
		move.initialize(0, 0, 0, 0);
		Transformation start = new Transformation();
		move.getTransformation(0, start);
		float[] values = new float[9];
		start.getMatrix().getValues(values);
		// At time 0 the animation has no horizontal translation, so it starts where translateX(0)
		// left the block.
		assertEquals(0f, values[Matrix.MTRANS_X], 0f);
	}

	@Test
	public void revealWithoutItsTopBlockRefreshesAgain() {
		// The error names the missing block id in brackets; refreshing that controller again must
		// not throw, which is all the test checks.
		assertTrue(driver.screenText().contains("Top Block is missing. Block ID: [missing]"));
		((AppViewControllerActivity) driver.current()).getControllerForBlock("noTop").refreshView();
	}

	@Test
	public void iteratingHtmlRendersItsMarkupPerRow() {
		WebView web = (WebView) ((android.view.ViewGroup) driver.blockView("notesHtml")).getChildAt(0);
		// The markup is taken from the last loadDataWithBaseURL on the shadow WebView.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// One li per row, in row order.
		assertTrue(html, html.contains("<ul><li>Milk</li><li>Bread</li></ul>"));
		assertEquals("Note Milk", text("note").getText().toString()); // the cursor is left where it was
	}

	@Test
	public void iteratingHtmlShowsItsNoResultsMarkupWithoutRows() {
		// clearNotes leaves no rows, so the no-results markup replaces the list items.
		driver.event("clearNotes");
		WebView web = (WebView) ((android.view.ViewGroup) driver.blockView("notesHtml")).getChildAt(0);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html, html.contains("<ul>No notes</ul>"));
	}

	@Test
	public void iteratingHtmlPageRunsTheBlocksEvents() {
		WebView web = (WebView) ((android.view.ViewGroup) driver.blockView("notesHtml")).getChildAt(0);
		// The client receives the event: URL as the page would send it on a link tap; settle lets
		// the event finish before the title is checked.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "event:noteTapped");
		driver.settle(3000);
		assertEquals("Hello button", text("title").getText().toString());
	}

	@Test
	public void iteratingHtmlLinkThatNoAppOpensIsPassedOver() {
		// With checkActivities on, Robolectric throws when an activity started by intent resolves
		// to nothing; the client must still return true.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		WebView web = (WebView) ((ViewGroup) driver.blockView("notesHtml")).getChildAt(0);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=none"));
	}
}
