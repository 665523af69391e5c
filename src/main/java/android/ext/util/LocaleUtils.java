package android.ext.util;

import java.util.Locale;

public final class LocaleUtils {
	/** "fr_FR" (or "fr-FR") gives Locale("fr", "FR"); null gives null. */
	public static Locale parseLocale(String s) {
		if (s == null)
			return null;
		String[] parts = s.split("[_-]", 3);
		if (parts.length == 1)
			return new Locale(parts[0]);
		if (parts.length == 2)
			return new Locale(parts[0], parts[1]);
		return new Locale(parts[0], parts[1], parts[2]);
	}

	/** The form parseLocale reads, as Locale.toString gives it; null gives null. */
	public static String toString(Locale locale) {
		return locale != null ? locale.toString() : null;
	}
}
