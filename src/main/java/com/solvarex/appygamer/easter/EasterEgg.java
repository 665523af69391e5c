package com.solvarex.appygamer.easter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Random;

/**
 * The about screen's hidden game: dots fall from the top, each tap on one scores a point, and the
 * game is over when one reaches the bottom. Dots fall faster and come more often as the score
 * grows.
 */
public class EasterEgg extends View {

	public interface OnGameOverListener {
		void onGameOver();
	}

	private static final int[] COLORS = { 0xFFE53935, 0xFF1E88E5, 0xFF43A047, 0xFFFDD835, 0xFF8E24AA };

	/**
	 * One dot: x, y and radius in pixels, and its index in COLORS.
	 */
	private final ArrayList<float[]> m_dots = new ArrayList<float[]>();
	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Random m_random = new Random();
	private final float m_density;
	private OnGameOverListener m_listener;
	private boolean m_running = false;
	private int m_score = 0;
	private long m_time;
	private long m_next;

	private final Runnable FRAME = new Runnable() {
		@Override
		public void run() {
			if (m_running) {
				step(SystemClock.uptimeMillis());
				invalidate();
				if (m_running)
					postDelayed(this, 16);
			}
		}
	};

	public EasterEgg(Context context) {
		super(context);
		m_density = getResources().getDisplayMetrics().density;
	}

	public void setOnGameOverListener(OnGameOverListener listener) {
		m_listener = listener;
	}

	public int getScore() {
		return m_score;
	}

	public void start() {
		m_dots.clear();
		m_score = 0;
		m_running = true;
		m_time = m_next = SystemClock.uptimeMillis();
		removeCallbacks(FRAME);
		post(FRAME);
	}

	private void step(long now) {
		final float dy = (now - m_time) * m_density * (80 + 4 * m_score) / 1000f;
		m_time = now;
		for (float[] dot : m_dots) {
			dot[1] += dy;
			if (dot[1] - dot[2] > getHeight()) {
				gameOver();
				return;
			}
		}
		if (now >= m_next && getWidth() > 0) {
			final float radius = m_density * (16 + m_random.nextInt(16));
			final float x = radius + m_random.nextFloat() * Math.max(0, getWidth() - 2 * radius);
			m_dots.add(new float[] { x, -radius, radius, m_random.nextInt(COLORS.length) });
			m_next = now + Math.max(250, 1200 - 25 * m_score);
		}
	}

	private void gameOver() {
		m_running = false;
		removeCallbacks(FRAME);
		if (m_listener != null)
			m_listener.onGameOver();
	}

	/**
	 * A tap takes the front-most dot under the finger; touches are only taken while playing, so
	 * the screen's buttons above still work between games.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!m_running)
			return false;
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			for (int i = m_dots.size() - 1; i >= 0; i--) {
				final float[] dot = m_dots.get(i);
				final float dx = event.getX() - dot[0], dy = event.getY() - dot[1];
				if (dx * dx + dy * dy <= dot[2] * dot[2]) {
					m_dots.remove(i);
					m_score++;
					invalidate();
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (float[] dot : m_dots) {
			m_paint.setColor(COLORS[(int) dot[3]]);
			canvas.drawCircle(dot[0], dot[1], dot[2], m_paint);
		}
		if (m_running) {
			m_paint.setColor(Color.GRAY);
			m_paint.setTextSize(24 * m_density);
			canvas.drawText(String.valueOf(m_score), 16 * m_density, 40 * m_density, m_paint);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		m_running = false;
		removeCallbacks(FRAME);
		super.onDetachedFromWindow();
	}
}
