package com.elrevio.models.other;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.managers.LogMgr;
import com.elrevio.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;

/**
 * A font as app.xml writes it: family, point size, style and colour, e.g. "Helvetica-Bold:18#FFFFFF",
 * "Georgia:14:italic#333333" or "Arial, 12, bold, #FF0000". The parts may be separated by ':', ','
 * or spaces, in any order: a number is the size, "bold"/"italic"/"bolditalic"/"normal" the style,
 * a "#" value the colour, and anything else the family. A "-Bold", "-Italic" or "-BoldItalic" suffix
 * on the family also sets the style. Families registered with importTypeFace (the app.xml's font
 * elements) are loaded from their files.
 */
public class FontSpec {

	private static final String TAG = FontSpec.class.getSimpleName();

	public static final int DEFAULT_POINT_SIZE = 14;

	/**
	 * Imported typefaces by lower-cased family name.
	 */
	private static final HashMap<String, Typeface> sImportedTypefaces = new HashMap<String, Typeface>();

	private final String mSpec;
	private String mFamily;
	private int mPointSize = DEFAULT_POINT_SIZE;
	private int mStyle = Typeface.NORMAL;
	private int mColor = 0;
	private boolean mHasColor;

	public FontSpec(String spec) {
		mSpec = Util.blankIfNull(spec);
		parse(mSpec);
	}

	private void parse(String spec) {
		String s = spec.trim();
		if (s.length() == 0) {
			return;
		}
		// Colour: the first '#' starts it and runs to the end or the next separator.
		int hash = s.indexOf('#');
		if (hash >= 0) {
			int end = hash + 1;
			while (end < s.length() && isHexDigit(s.charAt(end))) {
				end++;
			}
			String colorString = s.substring(hash, end);
			if (colorString.length() > 1) {
				mColor = Util.parseColor(colorString);
				mHasColor = true;
			}
			s = (s.substring(0, hash) + " " + s.substring(end)).trim();
		}

		String[] tokens = s.split("[:,\\s]+");
		for (String token : tokens) {
			if (token.length() == 0) {
				continue;
			}
			String lower = token.toLowerCase(Locale.US);
			if (isNumber(token)) {
				mPointSize = Math.round(Float.parseFloat(token));
			} else if (isStyle(lower)) {
				mStyle = styleFor(lower);
			} else if (mFamily == null) {
				mFamily = token;
			}
		}

		if (mFamily != null) {
			// Style suffixes on the family, as in "Helvetica-Bold".
			String lower = mFamily.toLowerCase(Locale.US);
			int dash = lower.lastIndexOf('-');
			if (dash > 0) {
				String suffix = lower.substring(dash + 1);
				if (isStyle(suffix) || suffix.equals("oblique") || suffix.equals("boldoblique")) {
					mStyle = styleFor(suffix);
					// An imported family keeps its full name; others lose the suffix.
					if (!sImportedTypefaces.containsKey(lower)) {
						mFamily = mFamily.substring(0, dash);
					}
				}
			}
		}
	}

	private static boolean isHexDigit(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}

	private static boolean isNumber(String token) {
		try {
			Float.parseFloat(token);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static boolean isStyle(String lower) {
		return lower.equals("bold") || lower.equals("italic") || lower.equals("bolditalic")
				|| lower.equals("normal") || lower.equals("plain") || lower.equals("regular");
	}

	private static int styleFor(String lower) {
		if (lower.equals("bold")) {
			return Typeface.BOLD;
		} else if (lower.equals("italic") || lower.equals("oblique")) {
			return Typeface.ITALIC;
		} else if (lower.equals("bolditalic") || lower.equals("boldoblique")) {
			return Typeface.BOLD_ITALIC;
		}
		return Typeface.NORMAL;
	}

	/**
	 * Registers the typeface in fileName under the family name. The file is looked for in the
	 * documents folder first (a downloaded app), then in the assets (as given and under "fonts/").
	 * A file that cannot be loaded is logged and skipped.
	 */
	public static void importTypeFace(String family, String fileName) {
		if (TextUtils.isEmpty(family) || TextUtils.isEmpty(fileName)) {
			return;
		}
		Typeface typeface = null;
		try {
			File file = new File(AppResource.getDocumentsPathForFile(fileName));
			if (file.exists()) {
				typeface = Typeface.createFromFile(file);
			}
		} catch (Exception e) {
			LogMgr.warn(TAG, "Failed to load font file: " + fileName);
		}
		if (typeface == null) {
			String[] assetPaths = {fileName, "fonts/" + fileName};
			for (String path : assetPaths) {
				try {
					typeface = Typeface.createFromAsset(AppResource.getInstance().getAssets(), path);
					if (typeface != null) {
						break;
					}
				} catch (Exception e) {
					// try the next location
				}
			}
		}
		if (typeface != null) {
			synchronized (sImportedTypefaces) {
				sImportedTypefaces.put(family.toLowerCase(Locale.US), typeface);
			}
		} else {
			LogMgr.warn(TAG, String.format("Font %s not found in %s", family, fileName));
		}
	}

	public static Typeface getImportedTypeface(String family) {
		if (family == null) {
			return null;
		}
		synchronized (sImportedTypefaces) {
			return sImportedTypefaces.get(family.toLowerCase(Locale.US));
		}
	}

	/**
	 * The imported typeface for the family when there is one, else the system family of that name
	 * (serif, monospace, sans-serif ... fall back to the default).
	 */
	public Typeface getTypeface() {
		Typeface imported = getImportedTypeface(mFamily);
		if (imported != null) {
			return imported;
		}
		if (mFamily == null) {
			return Typeface.DEFAULT;
		}
		String lower = mFamily.toLowerCase(Locale.US);
		if (lower.contains("mono") || lower.contains("courier")) {
			return Typeface.MONOSPACE;
		} else if (lower.equals("serif") || lower.contains("times") || lower.contains("georgia")) {
			return Typeface.SERIF;
		} else if (lower.startsWith("sans")) {
			return Typeface.SANS_SERIF;
		}
		Typeface typeface = Typeface.create(mFamily, mStyle);
		return typeface != null ? typeface : Typeface.DEFAULT;
	}

	public String getFamily() {
		return mFamily;
	}

	public int getPointSize() {
		return mPointSize;
	}

	public int getStyle() {
		return mStyle;
	}

	/**
	 * 0 when the spec names no colour; callers take 0 as "use the default colour".
	 */
	public int getColor() {
		return mColor;
	}

	public boolean hasColor() {
		return mHasColor && mColor != Color.TRANSPARENT;
	}

	/**
	 * The spec as given, so it can be written back into markup such as "{{font ...}}".
	 */
	@Override
	public String toString() {
		return mSpec;
	}
}
