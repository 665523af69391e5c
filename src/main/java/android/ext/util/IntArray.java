package android.ext.util;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class IntArray {
	/**
	 * "3, 0,2" gives {3, 0, 2}; null or "" gives an empty array. An empty or non-numeric entry
	 * throws NumberFormatException.
	 */
	public static int[] parse(String s, String separator) {
		if (s == null || s.length() == 0)
			return new int[0];
		String[] parts = s.split(Pattern.quote(separator), -1);
		int[] a = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			a[i] = Integer.parseInt(parts[i].trim());
		return a;
	}

	public static String toString(int[] a, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.length; i++) {
			if (i > 0)
				sb.append(separator);
			sb.append(a[i]);
		}
		return sb.toString();
	}

	public static int indexOf(int[] a, int value) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] == value)
				return i;
		}
		return -1;
	}

	/** Appends value unless it is there already. */
	public static int[] add(int[] a, int value) {
		if (indexOf(a, value) != -1)
			return a;
		int[] b = Arrays.copyOf(a, a.length + 1);
		b[a.length] = value;
		return b;
	}

	/** Removes every occurrence of value. */
	public static int[] remove(int[] a, int value) {
		int[] b = new int[a.length];
		int n = 0;
		for (int x : a) {
			if (x != value)
				b[n++] = x;
		}
		return trim(b, n);
	}

	/** a, then the values of b that a lacks. */
	public static int[] merge(int[] a, int[] b) {
		for (int x : b)
			a = add(a, x);
		return a;
	}

	/** The first length values. */
	public static int[] trim(int[] a, int length) {
		return length == a.length ? a : Arrays.copyOf(a, length);
	}
}
