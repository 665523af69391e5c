/*
 * Animates a single wrapped drawable by recomputing its level from elapsed time on every draw.
 * Each draw asks for another redraw, so frames keep coming until stop(). A wrapped drawable that
 * is itself Animatable is started and stopped together with this one.
 */
package android.ext.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;

/**
 * Runs a level-driven drawable (such as an indeterminate progress drawable) through levels 0 to
 * 10000 once per duration. A stopped drawable draws nothing.
 */
public class AnimatedDrawable extends LayerDrawable implements Animatable {
	private final int m_duration;
	private long m_start;
	private boolean m_running;

	public AnimatedDrawable(Drawable drawable, int duration) {
		super(new Drawable[] { drawable });
		m_duration = duration;
		// The drawable starts at construction, so the first draw already animates.
		start();
	}

	@Override
	public void start() {
		if (!m_running) {
			m_running = true;
			// Start time for the level phase, on the uptime clock that draw also reads.
			m_start = SystemClock.uptimeMillis();
			if (getDrawable(0) instanceof Animatable)
				((Animatable) getDrawable(0)).start();
			invalidateSelf();
		}
	}

	@Override
	public void stop() {
		if (m_running) {
			m_running = false;
			if (getDrawable(0) instanceof Animatable)
				((Animatable) getDrawable(0)).stop();
			invalidateSelf();
		}
	}

	@Override
	public boolean isRunning() {
		return m_running;
	}

	@Override
	public void draw(Canvas canvas) {
		if (m_running) {
			// Elapsed time wraps by duration. With duration 1000 and 2500 ms gone, elapsed is 500
			// and the level is 500 * 10000 / 1000 = 5000.
			long elapsed = (SystemClock.uptimeMillis() - m_start) % m_duration;
			setLevel((int) (elapsed * 10000 / m_duration));
			super.draw(canvas);
			// Requests the next frame. Once m_running is false, draw skips this, and the loop
			// ends.
			invalidateSelf();
		}
	}
}
