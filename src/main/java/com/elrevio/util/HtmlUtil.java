/*
 * Turns HTML character references in a string into the characters they stand for. unescapeHTML
 * scans the text left to right and hands the letters between each '&' and a nearby ';' to decode.
 * decode parses numeric references itself and looks named ones up in ENTITIES, a table filled once
 * when the class loads. Any reference decode cannot resolve is copied through unchanged, one
 * character at a time, so malformed input never throws.
 */
package com.elrevio.util;

import java.util.HashMap;

/**
 * HTML text helpers.
 */
public final class HtmlUtil {

	/**
	 * Entity name to Unicode code point. Names are case-sensitive, so "Eacute" and "eacute" are
	 * separate entries. The map is written only in the static block and only read afterwards.
	 */
	private static final HashMap<String, Integer> ENTITIES = new HashMap<String, Integer>();

	static {
		ENTITIES.put("amp", (int) '&');
		ENTITIES.put("lt", (int) '<');
		ENTITIES.put("gt", (int) '>');
		ENTITIES.put("quot", (int) '"');
		ENTITIES.put("apos", (int) '\'');
		ENTITIES.put("nbsp", 160);
		ENTITIES.put("iexcl", 161);
		ENTITIES.put("cent", 162);
		ENTITIES.put("pound", 163);
		ENTITIES.put("curren", 164);
		ENTITIES.put("yen", 165);
		ENTITIES.put("brvbar", 166);
		ENTITIES.put("sect", 167);
		ENTITIES.put("uml", 168);
		ENTITIES.put("copy", 169);
		ENTITIES.put("ordf", 170);
		ENTITIES.put("laquo", 171);
		ENTITIES.put("not", 172);
		ENTITIES.put("shy", 173);
		ENTITIES.put("reg", 174);
		ENTITIES.put("macr", 175);
		ENTITIES.put("deg", 176);
		ENTITIES.put("plusmn", 177);
		ENTITIES.put("sup2", 178);
		ENTITIES.put("sup3", 179);
		ENTITIES.put("acute", 180);
		ENTITIES.put("micro", 181);
		ENTITIES.put("para", 182);
		ENTITIES.put("middot", 183);
		ENTITIES.put("cedil", 184);
		ENTITIES.put("sup1", 185);
		ENTITIES.put("ordm", 186);
		ENTITIES.put("raquo", 187);
		ENTITIES.put("frac14", 188);
		ENTITIES.put("frac12", 189);
		ENTITIES.put("frac34", 190);
		ENTITIES.put("iquest", 191);
		String[] latin1 = { "Agrave", "Aacute", "Acirc", "Atilde", "Auml", "Aring", "AElig", "Ccedil", "Egrave",
				"Eacute", "Ecirc", "Euml", "Igrave", "Iacute", "Icirc", "Iuml", "ETH", "Ntilde", "Ograve", "Oacute",
				"Ocirc", "Otilde", "Ouml", "times", "Oslash", "Ugrave", "Uacute", "Ucirc", "Uuml", "Yacute", "THORN",
				"szlig", "agrave", "aacute", "acirc", "atilde", "auml", "aring", "aelig", "ccedil", "egrave",
				"eacute", "ecirc", "euml", "igrave", "iacute", "icirc", "iuml", "eth", "ntilde", "ograve", "oacute",
				"ocirc", "otilde", "ouml", "divide", "oslash", "ugrave", "uacute", "ucirc", "uuml", "yacute", "thorn",
				"yuml" };
		// Each name gets 192 plus its index: "Agrave" is 192, "Aacute" 193, "times" 215. The list
		// order is therefore the mapping, and inserting a name would shift every value after it.
		for (int i = 0; i < latin1.length; i++) {
			ENTITIES.put(latin1[i], 192 + i);
		}
		ENTITIES.put("OElig", 338);
		ENTITIES.put("oelig", 339);
		ENTITIES.put("Scaron", 352);
		ENTITIES.put("scaron", 353);
		ENTITIES.put("Yuml", 376);
		ENTITIES.put("fnof", 402);
		ENTITIES.put("circ", 710);
		ENTITIES.put("tilde", 732);
		ENTITIES.put("ensp", 8194);
		ENTITIES.put("emsp", 8195);
		ENTITIES.put("thinsp", 8201);
		ENTITIES.put("zwnj", 8204);
		ENTITIES.put("zwj", 8205);
		ENTITIES.put("lrm", 8206);
		ENTITIES.put("rlm", 8207);
		ENTITIES.put("ndash", 8211);
		ENTITIES.put("mdash", 8212);
		ENTITIES.put("lsquo", 8216);
		ENTITIES.put("rsquo", 8217);
		ENTITIES.put("sbquo", 8218);
		ENTITIES.put("ldquo", 8220);
		ENTITIES.put("rdquo", 8221);
		ENTITIES.put("bdquo", 8222);
		ENTITIES.put("dagger", 8224);
		ENTITIES.put("Dagger", 8225);
		ENTITIES.put("bull", 8226);
		ENTITIES.put("hellip", 8230);
		ENTITIES.put("permil", 8240);
		ENTITIES.put("prime", 8242);
		ENTITIES.put("Prime", 8243);
		ENTITIES.put("lsaquo", 8249);
		ENTITIES.put("rsaquo", 8250);
		ENTITIES.put("euro", 8364);
		ENTITIES.put("trade", 8482);
		ENTITIES.put("larr", 8592);
		ENTITIES.put("uarr", 8593);
		ENTITIES.put("rarr", 8594);
		ENTITIES.put("darr", 8595);
		ENTITIES.put("harr", 8596);
		ENTITIES.put("minus", 8722);
		ENTITIES.put("infin", 8734);
		ENTITIES.put("ne", 8800);
		ENTITIES.put("le", 8804);
		ENTITIES.put("ge", 8805);
	}

	private HtmlUtil() {
	}

	/**
	 * Replaces HTML character references with their characters: named ones ("&amp;amp;",
	 * "&amp;eacute;", "&amp;nbsp;" ...) and numeric ones ("&amp;#233;", "&amp;#xE9;"). Unknown or
	 * broken references are left as they are. Null gives null.
	 */
	public static String unescapeHTML(String s) {
		// Without any '&' nothing can change, so the same string is returned and no copy is made.
		if (s == null || s.indexOf('&') < 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int i = 0;
		int len = s.length();
		while (i < len) {
			char c = s.charAt(i);
			if (c == '&') {
				// indexOf gives -1 when no ';' follows, which fails the test below. semi > i + 1
				// rejects an empty "&;". The 12 limit allows names of up to 11 characters, e.g.
				// "&amp;" has semi - i = 4.
				int semi = s.indexOf(';', i + 1);
				// references are short; a far-away ';' belongs to something else
				if (semi > i + 1 && semi - i <= 12) {
					String ref = s.substring(i + 1, semi);
					int cp = decode(ref);
					if (cp >= 0) {
						// Code points above U+FFFF are written as a surrogate pair, so the output
						// can hold two chars for one reference.
						sb.appendCodePoint(cp);
						i = semi + 1;
						continue;
					}
				}
			}
			// A '&' that started no valid reference is kept and the scan moves on by one, so
			// "&&amp;" becomes "&&".
			sb.append(c);
			i++;
		}
		return sb.toString();
	}

	private static int decode(String ref) {
		if (ref.startsWith("#")) {
			try {
				int cp;
				if (ref.length() > 1 && (ref.charAt(1) == 'x' || ref.charAt(1) == 'X')) {
					// "&#x;" parses an empty string, which throws and gives -1. Digits too long
					// for an int also throw and give -1.
					cp = Integer.parseInt(ref.substring(2), 16);
				} else {
					cp = Integer.parseInt(ref.substring(1));
				}
				// Values beyond U+10FFFF or negative are refused, so "&#1114112;" stays as text.
				return Character.isValidCodePoint(cp) ? cp : -1;
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		// The lookup is exact, so "&AMP;" is left unchanged.
		Integer cp = ENTITIES.get(ref);
		return (cp == null) ? -1 : cp;
	}
}
