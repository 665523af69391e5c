/*
 * String helpers for display and for matching that ignores accents and case. A static table, built
 * once, maps Latin-1 characters to their unaccented base, and normalize uses it.
 * compareToNormalized keeps a Collator cached for the current default locale.
 */
package android.ext.text;

import android.util.SparseIntArray;

import java.text.Collator;
import java.text.Normalizer;
import java.util.Locale;

public final class StringUtils {
	/**
	 * Keys are chars 0x20 to 0xFF whose NFD form starts with a different char, e.g. 'é' maps to
	 * 'e'.
	 */
	private static final SparseIntArray MAP = new SparseIntArray();
	private static Collator COLLATOR = null;
	private static Locale LOCALE = null;

	static { // Map accented characters to their base character
		for (int i = 0x20; i < 0x100; i++) {
			char c = (char) i;
			char decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD).charAt(0);
			if (c != decomposed)
				MAP.put(c, decomposed);
		}
	}

	public static String ellipsize(String s, int maxLen) {
		// A shortened result is exactly maxLen chars including the ellipsis, so "abcdef" with 4
		// gives "abc…".
		return (s.length() > maxLen) ? s.substring(0, maxLen - 1) + "\u2026" : s;
	}

	public static String capitalize(String s) {
		if (s.length() > 0) {
			char c = s.charAt(0);
			c = Character.toUpperCase(c);
			s = c + s.substring(1).toLowerCase();
		}
		return s;
	}

	public static String camelize(String s) {
		StringBuffer buf = new StringBuffer(s);
		// Uppercases the first char of each word and deletes spaces, so "hello big world" gives
		// "HelloBigWorld". p becomes -1 once no space remains.
		for (int p = 0; p != -1 && p < buf.length();) {
			char c = buf.charAt(p);
			if (c != ' ') {
				c = Character.toUpperCase(c);
				buf.setCharAt(p, c);
				p = buf.indexOf(" ", p + 1);
			} else
				buf.deleteCharAt(p);
		}
		return buf.toString();
	}

	public static String normalize(String s) {
		StringBuffer buf = new StringBuffer(s);
		int l = buf.length();
		for (int i = 0; i < l; i++) {
			char c = buf.charAt(i);
			switch (c) {
				// Apostrophes and hyphens become spaces, so the length never changes.
				case '\'': // APOSTROPHE
				case '-': // HYPHEN-MINUS
					c = ' ';
					break;
				default:
					// SparseIntArray returns 0 for a missing key, which marks an unmapped char.
					int mapped = MAP.get(c);
					if (mapped != 0)
						c = (char) mapped;
					else
						c = Character.toLowerCase(c);
			}
			buf.setCharAt(i, c);
		}
		return buf.toString();
	}

	public static int compareToNormalized(String s1, String s2) {
		// Rebuilt whenever the default locale changes, and PRIMARY strength ignores accents and
		// case.
		if (!Locale.getDefault().equals(LOCALE)) {
			Collator c = Collator.getInstance();
			c.setStrength(Collator.PRIMARY);
			c.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
			COLLATOR = c;
			LOCALE = Locale.getDefault();
		}
		return COLLATOR.compare(s1, s2);
	}
}
