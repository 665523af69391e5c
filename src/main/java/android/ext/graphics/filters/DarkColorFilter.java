package android.ext.graphics.filters;

import android.graphics.LightingColorFilter;

/**
 * Dims an image on a dark background: each channel is halved.
 */
public class DarkColorFilter extends LightingColorFilter {

	public DarkColorFilter() {
		super(0xFF808080, 0x00000000);
	}
}
