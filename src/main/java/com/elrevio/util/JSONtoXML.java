package com.elrevio.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Writes JSON as XML so JSON data can be read with XPath like XML data.
 * <p>
 * An object becomes an element whose children are its members, each named after its key; an
 * array member becomes one element per item, all named after the key; numbers, booleans and
 * strings become text (escaped), and null an empty element. Keys that are not valid XML names
 * have their other characters replaced by '_' (and a leading '_' added when they start with a
 * digit, '-' or '.').
 * <p>
 * Example: {"a":1,"b":[2,3]} under "json" gives &lt;json&gt;&lt;a&gt;1&lt;/a&gt;&lt;b&gt;2&lt;/b&gt;&lt;b&gt;3&lt;/b&gt;&lt;/json&gt;.
 */
public final class JSONtoXML {

	private JSONtoXML() {
	}

	/**
	 * A JSON array as one XML document: a root element named tagName holding one element per item,
	 * each also named tagName. [{"a":1},{"a":2}] under "json" gives
	 * &lt;json&gt;&lt;json&gt;&lt;a&gt;1&lt;/a&gt;&lt;/json&gt;&lt;json&gt;&lt;a&gt;2&lt;/a&gt;&lt;/json&gt;&lt;/json&gt;.
	 */
	public static String toStringES(JSONArray array, String tagName) throws JSONException {
		String name = elementName(tagName == null ? "array" : tagName);
		StringBuilder sb = new StringBuilder();
		sb.append('<').append(name).append('>');
		if (array != null) {
			append(sb, array, name);
		}
		sb.append("</").append(name).append('>');
		return sb.toString();
	}

	/**
	 * A JSON value as XML under tagName. With no tagName, an object's members are written without
	 * an enclosing element. A top-level array gives one tagName element per item (use toStringES
	 * for a single root).
	 */
	public static String toString(Object json, String tagName) throws JSONException {
		StringBuilder sb = new StringBuilder();
		if (tagName == null && json instanceof JSONObject) {
			appendMembers(sb, (JSONObject) json);
		} else {
			append(sb, json, elementName(tagName == null ? "array" : tagName));
		}
		return sb.toString();
	}

	private static void append(StringBuilder sb, Object value, String name) throws JSONException {
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			for (int i = 0; i < array.length(); i++) {
				Object item = array.opt(i);
				if (item instanceof JSONArray) {
					// an array in an array gets its own element to keep the nesting
					sb.append('<').append(name).append('>');
					append(sb, item, name);
					sb.append("</").append(name).append('>');
				} else {
					append(sb, item, name);
				}
			}
			return;
		}
		if (value == null || value == JSONObject.NULL) {
			sb.append('<').append(name).append("/>");
			return;
		}
		sb.append('<').append(name).append('>');
		if (value instanceof JSONObject) {
			appendMembers(sb, (JSONObject) value);
		} else {
			sb.append(escape(String.valueOf(value)));
		}
		sb.append("</").append(name).append('>');
	}

	private static void appendMembers(StringBuilder sb, JSONObject object) throws JSONException {
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			append(sb, object.opt(key), elementName(key));
		}
	}

	/**
	 * The key as a valid XML element name.
	 */
	static String elementName(String key) {
		if (key == null || key.length() == 0) {
			return "_";
		}
		StringBuilder sb = new StringBuilder(key.length() + 1);
		char first = key.charAt(0);
		if (!isNameStart(first)) {
			sb.append('_');
		}
		for (int i = 0; i < key.length(); i++) {
			char c = key.charAt(i);
			sb.append(isNameChar(c) ? c : '_');
		}
		return sb.toString();
	}

	private static boolean isNameStart(char c) {
		return Character.isLetter(c) || c == '_';
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.';
	}

	/**
	 * Escapes the XML special characters and drops characters XML cannot hold.
	 */
	public static String escape(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			default:
				if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
}
