/*
 * Checks that ArrayMap keeps keys in first-insertion order and that putting an existing key
 * replaces its value in place.
 */
package android.ext.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

public class ArrayMapTest {
	@Test
	public void keepsInsertionOrder() {
		ArrayMap<String, Integer> map = new ArrayMap<String, Integer>();
		map.put("Sport", 1);
		map.put("Art", 2);
		map.put("News", 3);
		// "Art" keeps index 1; only its value changes from 2 to 4.
		map.put("Art", 4);
		assertEquals(Arrays.asList("Sport", "Art", "News"), map.keys());
		assertEquals(Arrays.asList(1, 4, 3), map.values());
		assertEquals("News", map.keyAt(2));
		assertEquals(Integer.valueOf(4), map.valueAt(1));
	}
}
