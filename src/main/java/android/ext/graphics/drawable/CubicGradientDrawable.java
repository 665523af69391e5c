/*
 * Builds a black gradient whose alpha falls off as a cube across eight evenly spaced stops. The
 * stop colours are computed once in the constructor. The shader factory rebuilds a LinearGradient
 * for each size, running from the orientation's starting edge or corner to the opposite one.
 */
package android.ext.graphics.drawable;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;

/**
 * A black scrim, darkest at the start of the orientation, that fades out along a cubic curve
 * (smoother than GradientDrawable's linear ramp).
 */
public class CubicGradientDrawable extends PaintDrawable {
	private static final int STOPS = 8;
	private static final int ALPHA = 0x99;

	public CubicGradientDrawable(final GradientDrawable.Orientation orientation) {
		final int[] colors = new int[STOPS];
		for (int i = 0; i < STOPS; i++) {
			float x = 1f - i / (float) (STOPS - 1);
			// x runs from 1 down to 0, and the cubed alpha goes into the top byte with RGB left at
			// zero. Stop 0 gets 0x99 (153), stop 1 gets int(153 * (6/7)^3) = 96, and stop 7 gets
			// 0.
			colors[i] = (int) (ALPHA * x * x * x) << 24;
		}
		setShaderFactory(new ShapeDrawable.ShaderFactory() {
			@Override
			public Shader resize(int width, int height) {
				float x0 = 0, y0 = 0, x1 = 0, y1 = 0;
				// The start point (x0, y0) takes the first, darkest colour. For BOTTOM_TOP that is
				// (0, height), so the dark side is at the bottom.
				switch (orientation) {
				case TOP_BOTTOM: y1 = height; break;
				case BOTTOM_TOP: y0 = height; break;
				case LEFT_RIGHT: x1 = width; break;
				case RIGHT_LEFT: x0 = width; break;
				case TL_BR: x1 = width; y1 = height; break;
				case BR_TL: x0 = width; y0 = height; break;
				case TR_BL: x0 = width; y1 = height; break;
				case BL_TR: y0 = height; x1 = width; break;
				}
				// With null positions the stops are spaced evenly, and CLAMP holds the end colours
				// past the line.
				return new LinearGradient(x0, y0, x1, y1, colors, null, Shader.TileMode.CLAMP);
			}
		});
	}
}
