/*
 * Thin wrappers over android.text.TextUtils for CharSequence text, plus a replaceAll built from
 * repeated single replacements.
 */
package android.ext.text;

public final class TextUtils {
	public static boolean equals(CharSequence a, CharSequence b) {
		return android.text.TextUtils.equals(a, b);
	}

	public static CharSequence replace(CharSequence template, String[] sources, CharSequence[] destinations) {
		return android.text.TextUtils.replace(template, sources, destinations);
	}

	public static CharSequence replace(CharSequence template, String source, CharSequence destination) {
		return replace(template, new String[] { source }, new CharSequence[] { destination });
	}

	/**
	 * Repeats single replacements, each searching after the text the last one put in, so every
	 * occurrence is replaced once.
	 */
	public static CharSequence replaceAll(CharSequence template, String source, CharSequence destination) {
		int start = 0;
		while (true) {
			int index = android.text.TextUtils.indexOf(template, source, start);
			if (index < 0)
				break;
			// Cutting the text at index makes this match the first occurrence that replace sees.
			CharSequence tmp = replace(template.subSequence(index, template.length()), source, destination);
			template = android.text.TextUtils.concat(template.subSequence(0, index), tmp);
			// Searching resumes past the inserted text, so a destination that contains the source
			// is not replaced again: "a" to "aa" in "aa" gives "aaaa".
			start = index + destination.length();
		}
		return template;
	}
}
