/*
 * An Animation base that, when initialized, gathers the view's and parent's visible rectangles on
 * screen and the screen size, then passes them to an overridable initialize. resolveSize turns a
 * size type and value into pixels relative to the view and adds a screen-relative type.
 */
package android.ext.view.animation;

import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

public class Animation2 extends Animation {
	
	/**
	 * Kept apart from Animation's ABSOLUTE, RELATIVE_TO_SELF and RELATIVE_TO_PARENT values, 0 to
	 * 2.
	 */
	public static final int RELATIVE_TO_SCREEN = 3;

	private View m_view;
	private ViewGroup m_parent;
	
	public Animation2() {
		this(null, null);
	}

	public Animation2(View view, ViewGroup parent) {
		setView(view);
		setParent(parent);
	}
	
	public void setView(View view) {
		m_view = view;
	}

	public void setParent(ViewGroup parent) {
		m_parent = parent;
	}

	protected float resolveSize(int type, float value, int ofs, int size, int pOfs, int pSize, int sSize) {
		switch (type) {
		case ABSOLUTE:
			break;
		case RELATIVE_TO_SELF:
			value *= size;
			break;
		case RELATIVE_TO_PARENT:
			// Result is measured from the view's own edge: parent left 100 and width 400, view
			// left 150, value 0.5 give 200 - 50 = 150.
			value = value * pSize - (ofs - pOfs);
			break;
		case RELATIVE_TO_SCREEN:
			// With the view at left 150 on a 1080-pixel-wide screen, 0.5 gives 540 - 150 = 390.
			value = value * sSize - ofs;
			break;
		}
		return value;
	}

	@Override
	public final void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// Without a view or parent, the frames sit at the origin with the given sizes, and the
		// screen size stays 0.
		Rect r = new Rect(0, 0, width, height);
		if (m_view != null)
			m_view.getGlobalVisibleRect(r);
		Rect pR = new Rect(0, 0, parentWidth, parentHeight);
		if (m_parent != null)
			m_parent.getGlobalVisibleRect(pR);
		int sW = 0;
		int sH = 0;
		if (m_view != null) {
			DisplayMetrics dm = m_view.getResources().getDisplayMetrics();
			sW = dm.widthPixels;
			sH = dm.heightPixels;
		}
		initialize(r, pR, sW, sH);
	}

	public void initialize(Rect frame, Rect parentFrame, int screenWidth, int screenHeight) {
	}

}
