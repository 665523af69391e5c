/*
 * Fades its layers in together by drawing them through an alpha layer whose opacity grows with the
 * time since startTransition. Each partial frame invalidates itself until the duration has passed.
 */
package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

/**
 * LayerDrawable whose layers fade in together after startTransition.
 */
public class LayerDrawable_ extends LayerDrawable {
	private long m_start;
	private int m_duration;

	public LayerDrawable_(Drawable[] layers) {
		super(layers);
	}

	/**
	 * A duration of 0 shows every layer at once.
	 */
	public void startTransition(int durationMillis) {
		m_start = SystemClock.uptimeMillis();
		m_duration = durationMillis;
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		long elapsed = SystemClock.uptimeMillis() - m_start;
		// Before any startTransition, both fields are 0, so elapsed >= 0 and every layer draws at
		// full opacity.
		if (elapsed >= m_duration) {
			super.draw(canvas);
		} else {
			// With duration 300 and 150 ms gone, alpha is 255 * 150 / 300 = 127.
			int alpha = (int) (255 * elapsed / m_duration);
			int count = canvas.saveLayerAlpha(getBounds().left, getBounds().top, getBounds().right,
					getBounds().bottom, alpha);
			super.draw(canvas);
			canvas.restoreToCount(count);
			// Keeps frames coming until elapsed reaches the duration.
			invalidateSelf();
		}
	}
}
