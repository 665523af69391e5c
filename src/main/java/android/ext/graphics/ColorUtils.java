/*
 * Blends two ARGB colors channel by channel, alpha included, by a ratio.
 */
package android.ext.graphics;

import android.graphics.Color;

public final class ColorUtils {
	
	public static int lerp(int rgb1, int rgb2, float ratio) {
		int alpha1 = Color.alpha(rgb1);
		int alpha2 = Color.alpha(rgb2);
		int red1 = Color.red(rgb1);
		int red2 = Color.red(rgb2);
		int green1 = Color.green(rgb1);
		int green2 = Color.green(rgb2);
		int blue1 = Color.blue(rgb1);
		int blue2 = Color.blue(rgb2);

		// A ratio of 0..1 becomes an integer weight 0..255; ratio 0 gives rgb1 and 1 gives rgb2.
		// For reds 200 and 100 at 0.5, the weight is 127 and (127*100 + 128*200)/255 = 150.
		int alpha = (int) (255 * ratio);
		int red = alpha * red2 + (255 - alpha) * red1;
		int green = alpha * green2 + (255 - alpha) * green1;
		int blue = alpha * blue2 + (255 - alpha) * blue1;
		
		alpha = (alpha * alpha2 + (255 - alpha) * alpha1) / 255;
		red /= 255;
		green /= 255;
		blue /= 255;
		
		return Color.argb(alpha, red, green, blue);
	}
}
