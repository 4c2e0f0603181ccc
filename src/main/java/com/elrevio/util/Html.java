package com.elrevio.util;

import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.TypefaceSpan;

import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML to styled text through android.text.Html, with one addition: the "size" attribute of
 * &lt;font&gt; (which android.text.Html ignores) is honoured. size="18" is 18 sp; "+2" / "-2" and
 * "150%" are relative to the default font size passed in (14 when none is given).
 */
public final class Html {

	private static final int FALLBACK_FONT_SIZE = 14;

	private static final Pattern FONT_TAG = Pattern.compile("<(/?)font\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern SIZE_ATTR = Pattern.compile(
			"\\bsize\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))", Pattern.CASE_INSENSITIVE);

	/** Made-up tag carrying a size in its name, e.g. "essize18p5" for 18.5 sp. */
	private static final String SIZE_TAG = "essize";

	private Html() {
	}

	public static Spanned fromHtml(String source) {
		return fromHtml(source, 0);
	}

	/**
	 * @param defaultFontSize the text's own size in sp, for relative font sizes; 0 or less means 14
	 */
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String source, int defaultFontSize) {
		if (source == null) {
			source = "";
		}
		int base = (defaultFontSize > 0) ? defaultFontSize : FALLBACK_FONT_SIZE;
		String html = rewriteFontSizes(source, base);
		Spanned spanned = android.text.Html.fromHtml(html, null, new SizeTagHandler());
		return innerStylesWin(spanned);
	}

	/**
	 * android.text.Html adds a span when its element closes, so an outer &lt;font color&gt; is
	 * added after (and drawn over) the colour of a &lt;font&gt; inside it. Re-adds the colour,
	 * size and face spans from the widest to the narrowest, so the innermost one shows.
	 */
	private static Spanned innerStylesWin(Spanned spanned) {
		if (!(spanned instanceof Spannable)) {
			return spanned;
		}
		Spannable text = (Spannable) spanned;
		Object[] spans = text.getSpans(0, text.length(), CharacterStyle.class);
		List<Object> overriding = new ArrayList<Object>();
		for (Object span : spans) {
			if (span instanceof ForegroundColorSpan || span instanceof BackgroundColorSpan
					|| span instanceof AbsoluteSizeSpan || span instanceof RelativeSizeSpan
					|| span instanceof TypefaceSpan) {
				overriding.add(span);
			}
		}
		if (overriding.size() < 2) {
			return spanned;
		}
		final Spannable t = text;
		final int[][] ranges = new int[overriding.size()][];
		for (int i = 0; i < overriding.size(); i++) {
			Object span = overriding.get(i);
			ranges[i] = new int[] { t.getSpanStart(span), t.getSpanEnd(span), t.getSpanFlags(span), i };
		}
		// widest first; equal widths keep their order
		Arrays.sort(ranges, new Comparator<int[]>() {
			@Override
			public int compare(int[] a, int[] b) {
				int wa = a[1] - a[0];
				int wb = b[1] - b[0];
				return (wa != wb) ? (wb - wa) : (a[3] - b[3]);
			}
		});
		for (int[] r : ranges) {
			t.removeSpan(overriding.get(r[3]));
		}
		for (int[] r : ranges) {
			t.setSpan(overriding.get(r[3]), r[0], r[1], r[2]);
		}
		return spanned;
	}

	/**
	 * Moves the size of each &lt;font size=..&gt; into an inner size tag the tag handler reads.
	 */
	static String rewriteFontSizes(String html, int base) {
		if (html.toLowerCase(Locale.US).indexOf("<font") < 0) {
			return html;
		}
		Matcher m = FONT_TAG.matcher(html);
		StringBuffer sb = new StringBuffer();
		Deque<String> open = new ArrayDeque<String>();
		while (m.find()) {
			String replacement;
			if (m.group(1).length() == 0) {
				String attrs = m.group(2);
				Matcher sm = SIZE_ATTR.matcher(attrs);
				float size = -1;
				if (sm.find()) {
					String v = sm.group(1) != null ? sm.group(1) : (sm.group(2) != null ? sm.group(2) : sm.group(3));
					size = resolveSize(v, base);
					attrs = attrs.substring(0, sm.start()) + attrs.substring(sm.end());
				}
				if (size > 0) {
					String sizeTag = SIZE_TAG + encode(size);
					replacement = "<font" + attrs + "><" + sizeTag + ">";
					open.push(sizeTag);
				} else {
					replacement = m.group(0);
					open.push("");
				}
			} else {
				String sizeTag = open.isEmpty() ? "" : open.pop();
				replacement = (sizeTag.length() > 0) ? "</" + sizeTag + "></font>" : m.group(0);
			}
			m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	private static float resolveSize(String v, int base) {
		if (v == null) {
			return -1;
		}
		v = v.trim();
		try {
			if (v.endsWith("%")) {
				return base * Float.parseFloat(v.substring(0, v.length() - 1).trim()) / 100f;
			}
			if (v.startsWith("+") || v.startsWith("-")) {
				return base + Float.parseFloat(v);
			}
			if (v.endsWith("px") || v.endsWith("pt") || v.endsWith("sp") || v.endsWith("dp")) {
				v = v.substring(0, v.length() - 2).trim();
			}
			return Float.parseFloat(v);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	private static String encode(float size) {
		int tenths = Math.round(size * 10);
		return (tenths % 10 == 0) ? String.valueOf(tenths / 10) : (tenths / 10) + "p" + (tenths % 10);
	}

	private static float decode(String tag) {
		String v = tag.substring(SIZE_TAG.length()).replace('p', '.');
		try {
			return Float.parseFloat(v);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * Turns the made-up size tags into AbsoluteSizeSpans (in sp).
	 */
	private static final class SizeTagHandler implements android.text.Html.TagHandler {
		private final Deque<int[]> starts = new ArrayDeque<int[]>();
		private final Deque<Float> sizes = new ArrayDeque<Float>();

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			String t = tag.toLowerCase(Locale.US);
			if (!t.startsWith(SIZE_TAG)) {
				return;
			}
			if (opening) {
				starts.push(new int[] { output.length() });
				sizes.push(decode(t));
			} else if (!starts.isEmpty()) {
				int start = starts.pop()[0];
				float size = sizes.pop();
				int end = output.length();
				if (size > 0 && end > start) {
					output.setSpan(new AbsoluteSizeSpan(Math.round(size), true), start, end,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
		}
	}
}
