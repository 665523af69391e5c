/*
 * Checks, under the US locale, that ellipsize caps values at max minus one with a "+" and that
 * format groups thousands, restoring the default locale after each test.
 */
package android.ext.text.format;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import java.util.Locale;

public class NumberFormatTest {
	private final Locale m_locale = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(m_locale);
	}

	@Test
	public void ellipsizesFromMax() {
		Locale.setDefault(Locale.US);
		assertEquals("7", NumberFormat.ellipsize(7, 100));
		assertEquals("99", NumberFormat.ellipsize(99, 100));
		// A value equal to max already shows as 99+, so only values below max are printed as they
		// are.
		assertEquals("99+", NumberFormat.ellipsize(100, 100));
		assertEquals("99+", NumberFormat.ellipsize(4321, 100));
		assertEquals("12,345", NumberFormat.format(12345));
	}
}
