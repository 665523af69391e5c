/*
 * Animates translation and alpha together. initialize turns each start and end spec (a type plus a
 * value) into pixel offsets. It resolves them against the view frame, the parent frame or the
 * screen. applyTransformation then interpolates those offsets and the alpha linearly. initialize
 * must run before the first transformation, because until then the resolved offsets stay 0.
 */
package android.ext.view.animation;

import android.content.res.Resources;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.animation.Transformation;

/**
 * Translates and fades at once. Sizes may also be RELATIVE_TO_SCREEN.
 */
public class TranslateAnimationEx extends Animation2 {
	/**
	 * Start and end specs as given: a size type and its value for each axis end.
	 */
	private int m_fromXType, m_toXType, m_fromYType, m_toYType;
	private float m_fromXValue, m_toXValue, m_fromYValue, m_toYValue;
	/**
	 * Pixel offsets that initialize resolves from the specs.
	 */
	private float m_fromX, m_toX, m_fromY, m_toY;
	private float m_fromAlpha, m_toAlpha;

	public TranslateAnimationEx(int fromXType, float fromXValue, int toXType, float toXValue, int fromYType,
			float fromYValue, int toYType, float toYValue, float fromAlpha, float toAlpha) {
		m_fromXType = fromXType;
		m_fromXValue = fromXValue;
		m_toXType = toXType;
		m_toXValue = toXValue;
		m_fromYType = fromYType;
		m_fromYValue = fromYValue;
		m_toYType = toYType;
		m_toYValue = toYValue;
		m_fromAlpha = fromAlpha;
		m_toAlpha = toAlpha;
	}

	@Override
	public void initialize(Rect frame, Rect parentFrame, int screenWidth, int screenHeight) {
		// Without a view (as in a layout animation) the screen is the default display.
		if (screenWidth == 0) {
			DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		}
		// X specs resolve against the frame's left and width, the parent's left and width, and the
		// screen width. Y specs use the tops, heights and screen height.
		m_fromX = resolveSize(m_fromXType, m_fromXValue, frame.left, frame.width(), parentFrame.left,
				parentFrame.width(), screenWidth);
		m_toX = resolveSize(m_toXType, m_toXValue, frame.left, frame.width(), parentFrame.left,
				parentFrame.width(), screenWidth);
		m_fromY = resolveSize(m_fromYType, m_fromYValue, frame.top, frame.height(), parentFrame.top,
				parentFrame.height(), screenHeight);
		m_toY = resolveSize(m_toYType, m_toYValue, frame.top, frame.height(), parentFrame.top,
				parentFrame.height(), screenHeight);
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// For example, from 0 to 200 px at time 0.25 gives 50 px.
		float dx = m_fromX + (m_toX - m_fromX) * interpolatedTime;
		float dy = m_fromY + (m_toY - m_fromY) * interpolatedTime;
		// setTranslate replaces the matrix rather than adding to it.
		t.getMatrix().setTranslate(dx, dy);
		// Alpha follows the same interpolated time. From 0 to 1 at time 0.25 it is 0.25.
		t.setAlpha(m_fromAlpha + (m_toAlpha - m_fromAlpha) * interpolatedTime);
	}
}
