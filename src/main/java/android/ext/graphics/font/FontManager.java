package android.ext.graphics.font;

import android.graphics.Typeface;

/**
 * CSS for drawing text of a Typeface in a WebView.
 */
public final class FontManager {
	/** The @font-face rules a typeface needs; the system faces need none. */
	public static String getFontFace(Typeface typeface) {
		return "";
	}

	public static String getFontFamily(Typeface typeface) {
		if (Typeface.SERIF.equals(typeface))
			return "serif";
		if (Typeface.MONOSPACE.equals(typeface))
			return "monospace";
		return "sans-serif";
	}
}
