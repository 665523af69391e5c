package android.ext.graphics;

import android.graphics.Bitmap;

public final class BitmapUtils {

	/**
	 * Scaled copy of src with filtering; src itself is left as it is.
	 */
	public static Bitmap resize(Bitmap src, int width, int height) {
		return Bitmap.createScaledBitmap(src, width, height, true);
	}
}
