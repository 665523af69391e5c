/*
 * Animates a view's 3D rotation about the X and Y axes together with its alpha, each interpolated
 * linearly from start to end. initialize turns the pivot spec into pixels relative to the view
 * through resolveSize and creates the Camera. It must therefore run before applyTransformation,
 * which uses both on every frame to build that frame's matrix and alpha.
 */
package android.ext.view.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class Rotate3dAnimation extends Animation2 {

	private float m_fromXDegrees;
	private float m_toXDegrees;
	private float m_fromYDegrees;
	private float m_toYDegrees;
	private float m_fromAlpha;
	private float m_toAlpha;
	private int m_pivotXType;
	private float m_pivotXValue;
	private int m_pivotYType;
	private float m_pivotYValue;

	/**
	 * Resolved pivot in pixels from the view's top-left corner, set by initialize.
	 */
	private float m_pivotX;
	private float m_pivotY;
	private Camera m_camera;

	public Rotate3dAnimation(float fromXDegrees, float toXDegrees, float fromYDegrees, float toYDegrees,
			float fromAlpha, float toAlpha) {
		// Puts the pivot at the view's center, since RELATIVE_TO_SELF 0.5 becomes half the width
		// and half the height.
		this(fromXDegrees, toXDegrees, fromYDegrees, toYDegrees, fromAlpha, toAlpha, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
	}

	public Rotate3dAnimation(float fromXDegrees, float toXDegrees, float fromYDegrees, float toYDegrees,
			float fromAlpha, float toAlpha, float pivotX, float pivotY) {
		// The pivot is given in pixels from the view's top-left corner.
		this(fromXDegrees, toXDegrees, fromYDegrees, toYDegrees, fromAlpha, toAlpha, Animation.ABSOLUTE, pivotX,
				Animation.ABSOLUTE, pivotY);
	}

	public Rotate3dAnimation(float fromXDegrees, float toXDegrees, float fromYDegrees, float toYDegrees,
			float fromAlpha, float toAlpha, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
		m_fromXDegrees = fromXDegrees;
		m_toXDegrees = toXDegrees;
		m_fromYDegrees = fromYDegrees;
		m_toYDegrees = toYDegrees;
		m_fromAlpha = fromAlpha;
		m_toAlpha = toAlpha;
		m_pivotXType = pivotXType;
		m_pivotXValue = pivotXValue;
		m_pivotYType = pivotYType;
		m_pivotYValue = pivotYValue;
	}

	@Override
	public void initialize(Rect frame, Rect parentFrame, int screenWidth, int screenHeight) {
		m_pivotX = resolveSize(m_pivotXType, m_pivotXValue, frame.left, frame.width(), parentFrame.left,
				parentFrame.width(), screenWidth);
		m_pivotY = resolveSize(m_pivotYType, m_pivotYValue, frame.top, frame.height(), parentFrame.top,
				parentFrame.height(), screenHeight);
		m_camera = new Camera();
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Saving and restoring the camera stops each frame's rotations from adding to the previous
		// frame's.
		m_camera.save();
		// Linear interpolation: from 0 to 90 degrees at interpolatedTime 0.5 gives 45.
		float XAngle = m_fromXDegrees + (m_toXDegrees - m_fromXDegrees) * interpolatedTime;
		m_camera.rotateX(XAngle);
		float YAngle = m_fromYDegrees + (m_toYDegrees - m_fromYDegrees) * interpolatedTime;
		m_camera.rotateY(YAngle);
		float alpha = m_fromAlpha + (m_toAlpha - m_fromAlpha) * interpolatedTime;
		t.setAlpha(alpha);
		Matrix matrix = t.getMatrix();
		m_camera.getMatrix(matrix);
		// Shifting the pivot to the origin before the camera rotation and back after it makes the
		// view turn about the pivot instead of its corner.
		matrix.preTranslate(-m_pivotX, -m_pivotY);
		matrix.postTranslate(m_pivotX, m_pivotY);
		m_camera.restore();
	}

}
