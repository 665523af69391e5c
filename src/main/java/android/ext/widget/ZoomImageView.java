package android.ext.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView showing its image at a scale (image pixels to view pixels), centred while smaller than
 * the view, else panned with one finger within its edges. Pinching zooms between the minimum scale
 * and 4x (or the minimum when larger). A move it cannot use is left to the parent (a ViewSlider
 * then changes page).
 */
public class ZoomImageView extends ImageView implements ScaleGestureDetector.OnScaleGestureListener {
	private final Matrix m_matrix = new Matrix();
	private final ScaleGestureDetector m_detector;
	private float m_scale = 1f;
	private float m_minScale = 1f;
	// top left corner of the scaled image in the view
	private float m_left, m_top;
	private float m_lastX, m_lastY;
	private boolean m_moved;
	private ValueAnimator m_animator;

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		m_detector = new ScaleGestureDetector(context, this);
	}

	public void setMinScale(float scale) {
		m_minScale = scale;
	}

	public float getScale() {
		return m_scale;
	}

	/**
	 * Keeps the point at the view's centre in place.
	 */
	public void setScale(float scale) {
		zoom(scale, getWidth() / 2f, getHeight() / 2f);
	}

	public void animateScale(float scale) {
		if (m_animator != null)
			m_animator.cancel();
		m_animator = ValueAnimator.ofFloat(m_scale, scale);
		m_animator.setDuration(300);
		m_animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setScale((Float) animation.getAnimatedValue());
			}
		});
		m_animator.start();
	}

	public void onSaveInstanceState(Bundle state) {
		state.putFloat("zoomScale", m_scale);
		state.putFloat("zoomLeft", m_left);
		state.putFloat("zoomTop", m_top);
	}

	public void onRestoreInstanceState(Bundle state) {
		m_scale = state.getFloat("zoomScale", m_scale);
		m_left = state.getFloat("zoomLeft", m_left);
		m_top = state.getFloat("zoomTop", m_top);
		update();
	}

	private void zoom(float scale, float x, float y) {
		scale = Math.max(m_minScale, Math.min(scale, Math.max(4f, m_minScale)));
		m_left = x - (x - m_left) * scale / m_scale;
		m_top = y - (y - m_top) * scale / m_scale;
		m_scale = scale;
		update();
	}

	/**
	 * Keeps the image centred, or its edges outside the view, and applies the matrix.
	 */
	private void update() {
		Drawable d = getDrawable();
		// also called by the ImageView constructor, before the fields are set
		if (d != null && m_matrix != null) {
			float w = d.getIntrinsicWidth() * m_scale, h = d.getIntrinsicHeight() * m_scale;
			m_left = w <= getWidth() ? (getWidth() - w) / 2 : Math.max(getWidth() - w, Math.min(m_left, 0));
			m_top = h <= getHeight() ? (getHeight() - h) / 2 : Math.max(getHeight() - h, Math.min(m_top, 0));
			m_matrix.setScale(m_scale, m_scale);
			m_matrix.postTranslate(m_left, m_top);
			setImageMatrix(m_matrix);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		update();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		update();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		m_detector.onTouchEvent(e);
		boolean used = m_detector.isInProgress() || e.getPointerCount() > 1;
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
			m_moved = false;
		if (action == MotionEvent.ACTION_MOVE && !used) {
			float left = m_left, top = m_top;
			m_left += e.getX() - m_lastX;
			m_top += e.getY() - m_lastY;
			update();
			used = left != m_left || top != m_top;
		}
		// when the first finger lifts, keep following one that stays down
		int i = action == MotionEvent.ACTION_POINTER_UP && e.getActionIndex() == 0 ? 1 : 0;
		m_lastX = e.getX(i);
		m_lastY = e.getY(i);
		if (action == MotionEvent.ACTION_MOVE) {
			m_moved |= used;
			return used;
		}
		// a pan or zoom is no click
		if (action == MotionEvent.ACTION_UP && m_moved) {
			e.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(e);
			e.setAction(MotionEvent.ACTION_UP);
			return true;
		}
		super.onTouchEvent(e);
		return true;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		zoom(m_scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
		return true;
	}

	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}

	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
}
