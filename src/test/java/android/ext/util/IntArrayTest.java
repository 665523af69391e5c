/*
 * Checks that IntArray.parse trims spaces around entries and returns an empty array for empty
 * input. It also checks that a non-number, an empty entry, a trailing separator or a different
 * separator each throw NumberFormatException.
 */
package android.ext.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IntArrayTest {
	@Test
	public void parsesListsAndEmpty() {
		assertArrayEquals(new int[] { 3, 0, -2 }, IntArray.parse(" 3, 0,-2", ","));
		assertArrayEquals(new int[0], IntArray.parse("", ","));
	}

	@Test
	public void rejectsBadEntries() {
		// Each string must fail; reaching fail(s) names the input that was wrongly accepted.
		for (String s : new String[] { "1,x", "1,,2", "1,2,", "1;2" }) {
			try {
				IntArray.parse(s, ",");
				fail(s);
			} catch (NumberFormatException expected) {
			}
		}
	}
}
