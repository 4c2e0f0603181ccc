package com.elrevio.util;

import com.elrevio.managers.LogMgr;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Expands the templates in app strings. A template is "[[expander:param]]", optionally followed
 * by formatters: "[[expander:param|formatter|formatter:argument]]". The expander is a static
 * TemplateExpander method taking the param ("[[var:name]]" calls TemplateExpander.var("name"));
 * each formatter is a static TemplateFormatter method applied to the result so far, with the
 * argument as its second parameter ("[[var:n|add:2]]" calls TemplateFormatter.add(value, "2")).
 * Templates may nest; the inner ones are expanded first. Text that an expander returns is not
 * expanded again. With a current position (a block shown for one row of a list), each expander
 * gets it as its second parameter, so data templates read that row ("[[ds:...]]" calls
 * TemplateExpander.ds(path, position)).
 */
public final class Template {
	private static final String TAG = Template.class.getSimpleName();
	private static final String OPEN = "[[";
	private static final String CLOSE = "]]";

	private static final HashMap<String, Method> sMethods = new HashMap<String, Method>();

	private Template() {
	}

	/**
	 * Null stays null. A "[[" without its "]]" is kept as text.
	 */
	public static String expand(String text) {
		return expand(text, null);
	}

	public static String expand(String text, String currentPosition) {
		if (text == null || text.indexOf(OPEN) < 0) {
			return text;
		}
		StringBuilder out = new StringBuilder();
		int pos = 0;
		while (pos < text.length()) {
			int start = text.indexOf(OPEN, pos);
			int end = start < 0 ? -1 : findClose(text, start);
			if (end < 0) {
				out.append(text.substring(pos));
				break;
			}
			out.append(text, pos, start);
			String inner = expand(text.substring(start + OPEN.length(), end), currentPosition);
			out.append(evaluate(inner, currentPosition));
			pos = end + CLOSE.length();
		}
		return out.toString();
	}

	/**
	 * Index of the "]]" that closes the "[[" at start, counting nested pairs; -1 if none.
	 */
	private static int findClose(String text, int start) {
		int depth = 0;
		int i = start;
		while (i < text.length() - 1) {
			if (text.startsWith(OPEN, i)) {
				depth++;
				i += OPEN.length();
			} else if (text.startsWith(CLOSE, i)) {
				depth--;
				if (depth == 0) {
					return i;
				}
				i += CLOSE.length();
			} else {
				i++;
			}
		}
		return -1;
	}

	/**
	 * A template without "expander:" is not one and is given back as written.
	 */
	private static String evaluate(String template, String currentPosition) {
		String[] parts = template.split("\\|");
		int colon = parts[0].indexOf(':');
		if (colon <= 0) {
			return OPEN + template + CLOSE;
		}
		String result = call(TemplateExpander.class, parts[0].substring(0, colon).trim(), parts[0].substring(colon + 1),
				currentPosition == null || currentPosition.length() == 0 ? null : currentPosition);
		for (int i = 1; i < parts.length; i++) {
			String formatter = parts[i];
			int argAt = formatter.indexOf(':');
			String name = (argAt < 0 ? formatter : formatter.substring(0, argAt)).trim();
			String argument = argAt < 0 ? null : formatter.substring(argAt + 1);
			result = call(TemplateFormatter.class, name, Util.blankIfNull(result), argument);
		}
		return Util.blankIfNull(result);
	}

	/**
	 * Calls the named static method with (value) or, when an argument is given or no one-string
	 * method exists, with (value, argument). Unknown names and failures give "".
	 */
	private static String call(Class<?> owner, String name, String value, String argument) {
		Method method = argument == null ? findMethod(owner, name, 1) : null;
		if (method == null) {
			method = findMethod(owner, name, 2);
		}
		if (method == null && argument != null) {
			method = findMethod(owner, name, 1);
		}
		if (method == null) {
			LogMgr.info(TAG, String.format("Unknown template %s: %s", owner.getSimpleName(), name));
			return "";
		}
		try {
			Object result = method.getParameterTypes().length == 1
					? method.invoke(null, value)
					: method.invoke(null, value, argument == null ? "" : argument);
			return result == null ? "" : result.toString();
		} catch (Exception e) {
			LogMgr.error(TAG, String.format("Template %s:%s failed", name, value), e);
			return "";
		}
	}

	/**
	 * A public static method taking that many Strings; an exact name match wins over one that
	 * differs only in case.
	 */
	private static Method findMethod(Class<?> owner, String name, int stringParams) {
		String key = owner.getSimpleName() + "." + name + "/" + stringParams;
		synchronized (sMethods) {
			if (sMethods.containsKey(key)) {
				return sMethods.get(key);
			}
		}
		Method found = null;
		for (Method method : owner.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			boolean strings = types.length == stringParams && java.lang.reflect.Modifier.isStatic(method.getModifiers());
			for (int i = 0; strings && i < types.length; i++) {
				strings = types[i] == String.class;
			}
			if (strings && method.getName().equalsIgnoreCase(name)) {
				if (method.getName().equals(name) || found == null) {
					found = method;
				}
			}
		}
		synchronized (sMethods) {
			sMethods.put(key, found);
		}
		return found;
	}
}
