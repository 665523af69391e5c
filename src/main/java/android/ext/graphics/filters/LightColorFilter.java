package android.ext.graphics.filters;

import android.graphics.LightingColorFilter;

/**
 * Dims an image on a light background: each channel is halved and lifted halfway to white.
 */
public class LightColorFilter extends LightingColorFilter {

	public LightColorFilter() {
		super(0xFF808080, 0x00808080);
	}
}
