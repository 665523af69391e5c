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
	 * Repeats single replacements until the text stops changing, so every occurrence is replaced.
	 */
	public static CharSequence replaceAll(CharSequence template, String source, CharSequence destination) {
		while (true) {
			CharSequence tmp = replace(template, source, destination);
			if (equals(template, tmp))
				break;
			template = tmp;
		}
		return template;
	}
}
