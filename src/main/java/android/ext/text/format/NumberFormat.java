package android.ext.text.format;

public final class NumberFormat {

	/**
	 * Digits grouped as the default locale does, 12345 gives "12,345" in English.
	 */
	public static String format(int value) {
		return java.text.NumberFormat.getIntegerInstance().format(value);
	}

	/**
	 * From max on, shows max - 1 followed by "+": ellipsize(150, 100) gives "99+".
	 */
	public static String ellipsize(int value, int max) {
		return value < max ? format(value) : format(max - 1) + "+";
	}
}
