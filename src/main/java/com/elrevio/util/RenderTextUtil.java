package com.elrevio.util;

import android.graphics.Typeface;
import android.text.TextUtils;

import com.elrevio.models.other.FontSpec;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The simple text markup of block texts, turned into HTML for com.elrevio.util.Html.
 * <p>
 * Markup tags are written in double braces; each opens a style that lasts until its closing tag
 * ("{{/b}}") or the end of the text:
 * <ul>
 * <li>{{b}}, {{i}}, {{u}}, {{s}} (strike), {{big}}, {{small}}, {{sup}}, {{sub}}, {{p}},
 * {{h1}} ... {{h6}}, {{center}} (as {{p}}): the HTML elements of the same name;</li>
 * <li>{{font SPEC}}: a FontSpec such as "Georgia:18:bold#FF0000" (family, size, style, colour);</li>
 * <li>{{color #RRGGBB}}, {{size 18}} (sp, "+2"/"-2" relative), {{face Georgia}};</li>
 * <li>{{link URL}} or {{a URL}}: a link;</li>
 * <li>{{br}}: a line break.</li>
 * </ul>
 * Inside marked-up text a newline becomes a line break. Text without any of these tags is
 * returned unchanged (the same string), which is how callers tell plain text from markup.
 */
public final class RenderTextUtil {

	private static final Pattern TAG = Pattern.compile("\\{\\{\\s*(/?)\\s*([A-Za-z][A-Za-z0-9]*)(?:\\s+([^}]*?))?\\s*\\}\\}");

	private RenderTextUtil() {
	}

	public static String getHtmlFromTextMarkup(String text) {
		if (text == null || text.indexOf("{{") < 0) {
			return text;
		}
		Matcher m = TAG.matcher(text);
		StringBuilder out = new StringBuilder(text.length() + 32);
		// each entry is the closing HTML of an open markup tag, keyed by its markup name
		Deque<String[]> open = new ArrayDeque<String[]>();
		int last = 0;
		boolean found = false;
		while (m.find()) {
			boolean closing = m.group(1).length() > 0;
			String name = m.group(2).toLowerCase(Locale.US);
			String arg = m.group(3);
			if (!isKnown(name)) {
				continue;
			}
			found = true;
			appendText(out, text.substring(last, m.start()));
			last = m.end();
			if (closing) {
				closeTag(out, open, canonical(name));
			} else if (name.equals("br")) {
				out.append("<br>");
			} else {
				String[] html = openingHtml(name, arg);
				if (html != null) {
					out.append(html[0]);
					open.push(new String[] { canonical(name), html[1] });
				}
			}
		}
		if (!found) {
			return text;
		}
		appendText(out, text.substring(last));
		while (!open.isEmpty()) {
			out.append(open.pop()[1]);
		}
		return out.toString();
	}

	private static boolean isKnown(String name) {
		return name.equals("b") || name.equals("bold") || name.equals("strong") || name.equals("i")
				|| name.equals("italic") || name.equals("em") || name.equals("u") || name.equals("underline")
				|| name.equals("s") || name.equals("strike") || name.equals("big") || name.equals("small")
				|| name.equals("sup") || name.equals("sub") || name.equals("p") || name.equals("center")
				|| name.matches("h[1-6]") || name.equals("font") || name.equals("color") || name.equals("size")
				|| name.equals("face") || name.equals("link") || name.equals("a") || name.equals("br");
	}

	private static String canonical(String name) {
		if (name.equals("bold") || name.equals("strong")) {
			return "b";
		} else if (name.equals("italic") || name.equals("em")) {
			return "i";
		} else if (name.equals("underline")) {
			return "u";
		} else if (name.equals("strike")) {
			return "s";
		} else if (name.equals("a")) {
			return "link";
		} else if (name.equals("center")) {
			return "p";
		}
		return name;
	}

	/**
	 * {opening HTML, closing HTML} for a markup tag, or null when it adds nothing.
	 */
	private static String[] openingHtml(String name, String arg) {
		String n = canonical(name);
		String a = (arg == null) ? "" : arg.trim();
		if (n.equals("b") || n.equals("i") || n.equals("u") || n.equals("big") || n.equals("small")
				|| n.equals("sup") || n.equals("sub") || n.equals("p") || n.matches("h[1-6]")) {
			return new String[] { "<" + n + ">", "</" + n + ">" };
		}
		if (n.equals("s")) {
			return new String[] { "<strike>", "</strike>" };
		}
		if (n.equals("color")) {
			return a.length() == 0 ? null
					: new String[] { "<font color=\"" + attr(colorToHtml(a)) + "\">", "</font>" };
		}
		if (n.equals("size")) {
			return a.length() == 0 ? null : new String[] { "<font size=\"" + attr(a) + "\">", "</font>" };
		}
		if (n.equals("face")) {
			return a.length() == 0 ? null : new String[] { "<font face=\"" + attr(a) + "\">", "</font>" };
		}
		if (n.equals("link")) {
			return new String[] { "<a href=\"" + attr(a) + "\">", "</a>" };
		}
		if (n.equals("font")) {
			return fontHtml(a);
		}
		return null;
	}

	private static String[] fontHtml(String spec) {
		if (spec.length() == 0 || spec.equals("null")) {
			return new String[] { "", "" };
		}
		FontSpec fs = new FontSpec(spec);
		StringBuilder open = new StringBuilder("<font");
		if (!TextUtils.isEmpty(fs.getFamily())) {
			open.append(" face=\"").append(attr(fs.getFamily())).append('"');
		}
		if (fs.hasColor()) {
			open.append(" color=\"").append(Util.intToHtmlHex(fs.getColor())).append('"');
		}
		if (fs.getPointSize() > 0) {
			open.append(" size=\"").append(fs.getPointSize()).append('"');
		}
		open.append('>');
		StringBuilder close = new StringBuilder();
		int style = fs.getStyle();
		if ((style & Typeface.BOLD) != 0) {
			open.append("<b>");
		}
		if ((style & Typeface.ITALIC) != 0) {
			open.append("<i>");
			close.append("</i>");
		}
		if ((style & Typeface.BOLD) != 0) {
			close.append("</b>");
		}
		close.append("</font>");
		return new String[] { open.toString(), close.toString() };
	}

	/**
	 * Closes the innermost open tag of that name, and any opened inside it.
	 */
	private static void closeTag(StringBuilder out, Deque<String[]> open, String name) {
		boolean present = false;
		for (String[] entry : open) {
			if (entry[0].equals(name)) {
				present = true;
				break;
			}
		}
		if (!present) {
			return;
		}
		while (!open.isEmpty()) {
			String[] entry = open.pop();
			out.append(entry[1]);
			if (entry[0].equals(name)) {
				break;
			}
		}
	}

	private static void appendText(StringBuilder out, String s) {
		if (s.length() == 0) {
			return;
		}
		out.append(s.replace("\r\n", "\n").replace("\n", "<br>"));
	}

	private static String colorToHtml(String color) {
		int c = Util.parseColor(color);
		return (c == 0 && !color.startsWith("#")) ? color : Util.intToHtmlHex(c);
	}

	private static String attr(String s) {
		return s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
