package com.solvarex.appygamer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.solvarex.appygamer.cms.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Tag names laid out on a shape (0 flat grid, 1 sphere, 2 barrel) that turns on its own and under
 * the finger, drawn in perspective: nearer names are bigger and brighter. A tap on a name, or the
 * D-pad centre on the current one, reports it to the OnTagClickListener.
 */
public class Cloud3dView extends View {

	public interface OnTagClickListener {
		void onTagClick(Cloud3dView parent, Tag tag, int position);
	}

	private static final float EYE = 2.5f; // viewer distance, in shape radii
	private static final float TURN = 0.3f; // own turning speed, radians per second
	private static final double GOLDEN_ANGLE = Math.PI * (3 - Math.sqrt(5));
	private static final int HIGHLIGHT = 0xFF33B5E5;

	private ArrayList<Tag> m_tags = new ArrayList<Tag>();
	private float[][] m_from = new float[0][], m_to = new float[0][];
	private long m_morphStart;
	private int m_morphDuration;
	private int m_shape = 1;
	private float m_radius = 0.8f;
	private Matrix m_matrix = new Matrix();
	private float m_speedX = 0, m_speedY = TURN;
	private long m_time;
	private int m_current = -1;
	private OnTagClickListener m_listener;

	private boolean m_show = true, m_outward = false;
	private long m_animStart;
	private int m_animDuration;

	private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float m_textSize;
	private final int m_touchSlop;
	private float[][] m_points = new float[0][];
	private RectF[] m_bounds = new RectF[0];
	private Integer[] m_order = new Integer[0];
	private float m_downX, m_downY, m_lastX, m_lastY;
	private long m_lastTime;
	private boolean m_dragging;

	public Cloud3dView(Context context) {
		this(context, null);
	}

	public Cloud3dView(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_textSize = 20 * getResources().getDisplayMetrics().scaledDensity;
		m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		m_paint.setTextAlign(Paint.Align.CENTER);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		m_listener = listener;
	}

	public void setTags(ArrayList<Tag> tags) {
		m_tags = new ArrayList<Tag>(tags);
		m_from = m_to = getPositions(m_shape, m_tags.size());
		m_morphDuration = 0;
		m_current = -1;
		invalidate();
	}

	public void setCurrentTag(Tag tag) {
		m_current = -1;
		for (int i = 0; tag != null && i < m_tags.size(); i++) {
			if (m_tags.get(i).id == tag.id)
				m_current = i;
		}
		invalidate();
	}

	public Tag getCurrentTag() {
		return m_current >= 0 ? m_tags.get(m_current) : null;
	}

	/**
	 * Share of the half of the view's smaller side that the shape's radius takes.
	 */
	public void setRadius(float radius) {
		m_radius = radius;
		invalidate();
	}

	public int getShape() {
		return m_shape;
	}

	public void setShape(int shape) {
		setShape(shape, 0);
	}

	/**
	 * The names move from where they are now, turned as they are, to their places on the new
	 * shape, which starts unturned. A flat grid does not turn.
	 */
	public void setShape(int shape, int duration) {
		final long now = SystemClock.uptimeMillis();
		final float[][] from = new float[m_tags.size()][];
		for (int i = 0; i < from.length; i++)
			from[i] = getPoint(i, now);
		m_from = from;
		m_to = getPositions(shape, m_tags.size());
		m_matrix = new Matrix();
		m_shape = shape;
		m_morphStart = now;
		m_morphDuration = duration;
		invalidate();
	}

	/**
	 * Shows the names, growing out of the centre (or shrinking from twice their size when outward),
	 * or hides them the other way round, fading at the same time. Hidden names take no click.
	 */
	public void startLayoutAnimation(boolean show, boolean outward, int duration) {
		m_show = show;
		m_outward = outward;
		m_animStart = SystemClock.uptimeMillis();
		m_animDuration = duration;
		invalidate();
	}

	private static float[][] getPositions(int shape, int n) {
		final float[][] p = new float[n][3];
		final int cols = Math.max(1, (int) Math.ceil(Math.sqrt(n)));
		final int rows = Math.max(1, (n + cols - 1) / cols);
		for (int i = 0; i < n; i++) {
			final double a = i * GOLDEN_ANGLE;
			final float y = 1 - 2f * (i + 0.5f) / n;
			switch (shape) {
				case 0:
					p[i][0] = (cols > 1) ? -1 + 2f * (i % cols) / (cols - 1) : 0;
					p[i][1] = (rows > 1) ? -1 + 2f * (i / cols) / (rows - 1) : 0;
					p[i][2] = 0;
					break;
				case 2:
					p[i][0] = (float) Math.cos(a);
					p[i][1] = y;
					p[i][2] = (float) Math.sin(a);
					break;
				default: {
					// Even spread over the sphere: one point per height band, turned by the golden angle.
					final float r = (float) Math.sqrt(1 - y * y);
					p[i][0] = (float) Math.cos(a) * r;
					p[i][1] = y;
					p[i][2] = (float) Math.sin(a) * r;
				}
			}
		}
		return p;
	}

	private static float ease(float t) {
		return t * t * (3 - 2 * t);
	}

	private static float progress(long now, long start, int duration) {
		return duration > 0 ? ease(Math.max(0, Math.min(1, (now - start) / (float) duration))) : 1;
	}

	private float[] getPoint(int i, long now) {
		final float t = progress(now, m_morphStart, m_morphDuration);
		final float[] v = new float[3];
		for (int k = 0; k < 3; k++)
			v[k] = m_from[i][k] + (m_to[i][k] - m_from[i][k]) * t;
		m_matrix.apply(v);
		return v;
	}

	private void turn(float dx, float dy) {
		if (m_shape != 0)
			m_matrix.rotateY(dx);
		if (m_shape == 1)
			m_matrix.rotateX(dy);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final long now = SystemClock.uptimeMillis();
		final float dt = Math.min(now - m_time, 100) / 1000f;
		m_time = now;
		if (!m_dragging) {
			turn(m_speedY * dt, m_speedX * dt);
			// A flung shape slows back to its own turn.
			final float k = Math.min(1, dt);
			m_speedY += (TURN - m_speedY) * k;
			m_speedX -= m_speedX * k;
		}

		final int n = m_tags.size();
		final float e = progress(now, m_animStart, m_animDuration);
		final float edge = m_outward ? 2 : 0;
		final float grow = m_show ? edge + (1 - edge) * e : 1 + (edge - 1) * e;
		final float fade = m_show ? e : 1 - e;
		final float radius = m_radius * Math.min(getWidth(), getHeight()) / 2;
		final float cx = getWidth() / 2f, cy = getHeight() / 2f;

		m_points = new float[n][];
		m_bounds = new RectF[n];
		m_order = new Integer[n];
		for (int i = 0; i < n; i++) {
			m_points[i] = getPoint(i, now);
			m_order[i] = i;
		}
		Arrays.sort(m_order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Float.compare(m_points[a][2], m_points[b][2]);
			}
		});
		for (int i : m_order) {
			final float[] p = m_points[i];
			final float scale = EYE / (EYE - p[2]);
			final float x = cx + p[0] * radius * scale * grow;
			final float y = cy + p[1] * radius * scale * grow;
			final String name = m_tags.get(i).name != null ? m_tags.get(i).name : "";
			m_paint.setTextSize(m_textSize * scale * Math.max(grow, 0.01f));
			m_paint.setFakeBoldText(i == m_current);
			m_paint.setColor(i == m_current ? HIGHLIGHT : Color.WHITE);
			m_paint.setAlpha((int) (255 * fade * (0.35f + 0.65f * (p[2] + 1) / 2)));
			canvas.drawText(name, x, y, m_paint);
			final float w = m_paint.measureText(name) / 2;
			m_bounds[i] = new RectF(x - w, y + m_paint.ascent(), x + w, y + m_paint.descent());
		}

		final boolean animating = now < m_morphStart + m_morphDuration || now < m_animStart + m_animDuration;
		if (n > 0 && (m_shape != 0 || animating))
			postInvalidateOnAnimation();
	}

	private void click(int i) {
		if (i >= 0 && i < m_tags.size() && m_show) {
			m_current = i;
			invalidate();
			if (m_listener != null)
				m_listener.onTagClick(this, m_tags.get(i), i);
		}
	}

	/**
	 * Returns the front-most name drawn under the point, or -1.
	 */
	private int getTagAt(float x, float y) {
		for (int k = m_order.length - 1; k >= 0; k--) {
			final int i = m_order[k];
			if (i < m_bounds.length && m_bounds[i] != null && m_bounds[i].contains(x, y))
				return i;
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final float x = event.getX(), y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				m_downX = m_lastX = x;
				m_downY = m_lastY = y;
				m_lastTime = event.getEventTime();
				m_dragging = false;
				return true;
			case MotionEvent.ACTION_MOVE: {
				if (!m_dragging && Math.hypot(x - m_downX, y - m_downY) > m_touchSlop)
					m_dragging = true;
				if (m_dragging) {
					// The shape follows the finger: a drag of one radius turns it by one radian.
					final float radius = Math.max(1, m_radius * Math.min(getWidth(), getHeight()) / 2);
					final float ay = -(x - m_lastX) / radius, ax = (y - m_lastY) / radius;
					turn(ay, ax);
					final float dt = Math.max(1, event.getEventTime() - m_lastTime) / 1000f;
					m_speedY = Math.max(-6, Math.min(6, ay / dt));
					m_speedX = Math.max(-6, Math.min(6, ax / dt));
					invalidate();
				}
				m_lastX = x;
				m_lastY = y;
				m_lastTime = event.getEventTime();
				return true;
			}
			case MotionEvent.ACTION_UP:
				if (!m_dragging)
					click(getTagAt(x, y));
				m_dragging = false;
				return true;
			case MotionEvent.ACTION_CANCEL:
				m_dragging = false;
				return true;
			case MotionEvent.ACTION_POINTER_UP: {
				// when the first finger lifts, keep following one that stays down
				final int i = event.getActionIndex() == 0 ? 1 : 0;
				m_lastX = event.getX(i);
				m_lastY = event.getY(i);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		final int n = m_tags.size();
		if (n > 0) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_LEFT:
				case KeyEvent.KEYCODE_DPAD_UP:
					m_current = (m_current <= 0) ? n - 1 : m_current - 1;
					invalidate();
					return true;
				case KeyEvent.KEYCODE_DPAD_RIGHT:
				case KeyEvent.KEYCODE_DPAD_DOWN:
					m_current = (m_current + 1) % n;
					invalidate();
					return true;
				case KeyEvent.KEYCODE_DPAD_CENTER:
				case KeyEvent.KEYCODE_ENTER:
					click(m_current);
					return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
