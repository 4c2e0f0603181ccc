/*
 * Tests how an app's values reach its screens through templates, how template expressions are
 * expanded and formatted, and which values persist. The first test drives an installed test app
 * through taps, a quit and a restart, reading each block's text. The other tests build an
 * AppDriver without starting it, then call DictMgr, Template, TemplateExpander, TemplateFormatter
 * and KeyValueChangeMgr directly. The summer-time test changes the JVM default time zone and
 * restores it in a finally block, so later tests see the original zone.
 */
package com.elrevio;

import android.widget.TextView;

import com.elrevio.managers.DictMgr;
import com.elrevio.managers.KeyValueChangeMgr;
import com.elrevio.util.Template;
import com.elrevio.util.TemplateExpander;
import com.elrevio.util.TemplateFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ValuesTest {

	/**
	 * Reads the shown text of one block; the cast throws ClassCastException if that block's view
	 * is not a TextView.
	 */
	static String text(AppDriver driver, String blockId) {
		return ((TextView) driver.blockView(blockId)).getText().toString();
	}

	@Test
	public void valuesShowThroughTemplatesAndOnlySavedOnesOutliveARestart() throws Exception {
		AppDriver driver = new AppDriver(System.out).install(new File("src/test/resources/apps/values")).start();
		// Before "set" is tapped, the format block shows blanks where the values it formats will
		// go.
		assertEquals(" 8 9  2023-11-15 3723s fish  & chips android values v1.0.1", text(driver, "formats"));

		driver.tap("set");
		// "temp" shows the name with "!" appended, so it holds a value built from another.
		assertEquals("name=ada lovelace temp=ada lovelace! saved=kept gone=old key=7", text(driver, "vars"));
		assertEquals("speed=1.5 length=2:05", text(driver, "props"));
		assertEquals("ADA LOVELACE 8 9 Ada Lovelace 2023-11-15 3723s fish  & chips android values v1.0.1", text(driver, "formats"));

		driver.tap("clear");
		// "clear" empties name, gone and key, while temp and saved keep their values until the
		// restart below.
		assertEquals("name= temp=ada lovelace! saved=kept gone= key=", text(driver, "vars"));

		driver.tap("quit");
		// After "quit" no screen is current, which must hold before restart() can show what
		// survived.
		assertNull(driver.current());
		driver.restart();
		// Only "saved" outlives the restart.
		assertEquals("name= temp= saved=kept gone= key=", text(driver, "vars"));
		// An empty length still formats as "0:00", while an empty speed shows nothing.
		assertEquals("speed= length=0:00", text(driver, "props"));
	}

	@Test
	public void templateRules() {
		new AppDriver(System.out);
		DictMgr dict = DictMgr.getInstance();
		dict.setDictValue("a", "x|y");
		dict.setDictValue("key", "a");
		dict.setDictValue("n", "7");
		dict.setDictValue("raw", "[[var:n]]");
		// The inner expression is expanded first, so [[var:[[var:key]]]] becomes [[var:a]] and
		// gives "x|y", whose "|" is not read as a filter. An expanded value is not expanded again,
		// so raw stays literal.
		assertEquals("inner first: x|y, not again: [[var:n]]", Template.expand("inner first: [[var:[[var:key]]]], not again: [[var:raw]]"));
		// An unknown kind expands to nothing, text without a kind is left alone, and an unclosed
		// "[[" stays as typed.
		assertEquals("unknown: , not a template: [[plain]], open: [[var:a", Template.expand("unknown: [[nope:a]], not a template: [[plain]], open: [[var:a"));
		// The missing value counts as 0 for add, giving 2. Dividing by 0 gives 0. Only the first
		// colon separates kind from text, so "12:30" survives trim.
		assertEquals("9 2 0 12:30", Template.expand("[[var:n|add:2]] [[var:missing|add:2]] [[var:n|div:0]] [[text:12:30|trim]]"));
		assertEquals("none", Template.expand("[[var:missing|ifEmpty:none]]"));
		// The years since 2001 are checked only against "2" plus one digit, so the assertion holds
		// while that count is 20 to 29.
		assertTrue(Template.expand("[[text:2001-01-01|formatIntervalSinceDate:yyyy-MM-dd]]").matches("2\\d years"));
	}

	@Test
	public void lookupsGiveWhatIsAskedOrEmptyText() {
		ShadowBuild.setBrand("acme");
		new AppDriver(System.out);
		assertEquals("acme", Template.expand("[[sys:deviceBrand]]"));
		assertEquals("", TemplateExpander.sys("twitterLoggedIn") + TemplateExpander.dsvar("/none/t/c") + TemplateFormatter.blockId("none"));
	}

	@Test
	public void intervalsCountFromTheLocalTimeInSummerTime() {
		new AppDriver(System.out);
		TimeZone zone = TimeZone.getDefault();
		SimpleTimeZone summer = new SimpleTimeZone(0, "Summer", Calendar.JANUARY, 1, 0, 0, SimpleTimeZone.UTC_TIME,
				Calendar.DECEMBER, 31, 0, 86400000, SimpleTimeZone.UTC_TIME, 3600000);
		// Offset 0 plus a summer hour covering the whole year makes local time UTC+1.
		summer.setStartYear(2000); // an hour of summer time all year, since 2000
		TimeZone.setDefault(summer);
		try {
			SimpleDateFormat local = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
			// Both times are about 90 minutes from now in local wall-clock time, with minutes
			// truncated by the pattern. Each is expected to come out as "1 hour".
			String before = local.format(new Date(System.currentTimeMillis() - 90 * 60000));
			String after = local.format(new Date(System.currentTimeMillis() + 90 * 60000));
			assertEquals("1 hour, 1 hour", Template.expand("[[text:" + before + "|formatIntervalSinceDate:yyyyMMddHHmm]], [[text:"
					+ after + "|formatIntervalUntilDate:yyyyMMddHHmm]]"));
		} finally {
			// Restoring the default zone keeps the summer zone from leaking into later tests in
			// the same JVM.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void savingAKeyWithoutValueDropsItsPreference() {
		new AppDriver(System.out);
		DictMgr.getInstance().updatePreferenceForKey("k", "v");
		// Removing the in-memory value leaves the stored preference, so the next driver loads "v"
		// again.
		DictMgr.getInstance().removeDictValueForKey("k");
		new AppDriver(System.out);
		assertEquals("v", DictMgr.getInstance().getDictValueForKey("k"));
		DictMgr.getInstance().removeDictValueForKey("k");
		// Saving a key that has no value removes its stored preference, so the next driver finds
		// nothing.
		DictMgr.getInstance().savePreferenceForKey("k");
		new AppDriver(System.out);
		assertNull(DictMgr.getInstance().getDictValueForKey("k"));
	}

	@Test
	public void propertyListenersHearEverySet() {
		final List<String> heard = new ArrayList<>();
		KeyValueChangeMgr.addAppLevelOnKeyValueChangeListener("app/x", (now, before) -> heard.add(before + ">" + now));
		KeyValueChangeMgr.setKeyValue("app/x", "2");
		KeyValueChangeMgr.setKeyValue("app/x", "2");
		KeyValueChangeMgr.setKeyValue("app/x", "5.5");
		KeyValueChangeMgr.setKeyValue("app/x", null);
		// The listener gets (now, before), and the first "before" is 0. "5.5" is heard as 5 and
		// null as 0.
		assertEquals("[0>2, 2>2, 2>5, 5>0]", heard.toString()); // AudioMgr skips the set after each service report
	}
}
