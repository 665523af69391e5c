/*
 * Builds a white, centred TextView on the theme accent colour, and show() adds it to the
 * activity's content frame with a 300 ms fade-in. Gravity and offset must be set before show(),
 * since they only shape the layout params built there. The Crouton is the view's own click
 * listener. A click removes the view from its parent before passing the click to any listener set.
 */
package android.ext.widget;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A message banner laid over the activity content, under the action bar when given its height as
 * offset. It stays until clicked; a click hides it, then calls the click listener.
 */
public class Crouton implements View.OnClickListener {
	private final Activity m_activity;
	private final TextView m_view;
	private int m_gravity = Gravity.TOP;
	private int m_offset;
	private View.OnClickListener m_listener;

	private Crouton(Activity activity, CharSequence text) {
		m_activity = activity;
		m_view = new TextView(activity);
		m_view.setText(text);
		m_view.setTextColor(Color.WHITE);
		m_view.setGravity(Gravity.CENTER);
		// 12 dp in pixels: at density 2 that is 24 px of padding on each side.
		int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
		m_view.setPadding(padding, padding, padding, padding);
		// The theme's accent colour, or dark grey when the theme does not define it.
		TypedArray a = activity.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
		m_view.setBackgroundColor(a.getColor(0, Color.DKGRAY));
		// Returns the styled attribute array to the framework after reading it.
		a.recycle();
		m_view.setOnClickListener(this);
	}

	public static Crouton makeText(Activity activity, CharSequence text) {
		return new Crouton(activity, text);
	}

	/**
	 * yOffset is the distance from the given edge (Gravity.TOP or Gravity.BOTTOM).
	 */
	public void setGravity(int gravity, int yOffset) {
		m_gravity = gravity;
		m_offset = yOffset;
	}

	public void setOnClickListener(View.OnClickListener listener) {
		m_listener = listener;
	}

	public View getView() {
		return m_view;
	}

	public void show() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, m_gravity);
		// Only the vertical bits decide this. BOTTOM with any horizontal gravity uses a bottom
		// margin, and anything else uses a top margin.
		if ((m_gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM)
			lp.bottomMargin = m_offset;
		else
			lp.topMargin = m_offset;
		((ViewGroup) m_activity.findViewById(android.R.id.content)).addView(m_view, lp);
		AlphaAnimation anim = new AlphaAnimation(0, 1);
		anim.setDuration(300);
		m_view.startAnimation(anim);
	}

	@Override
	public void onClick(View view) {
		((ViewGroup) view.getParent()).removeView(view);
		// By the time the listener runs, the view is already detached.
		if (m_listener != null)
			m_listener.onClick(view);
	}
}
