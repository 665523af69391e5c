/*
 * A pager adapter with one page per layout resource id. instantiateItem inflates the layout at a
 * position, adds it to the pager and reports it to the optional listener, and destroyItem removes
 * it. The view itself is the page key.
 */
package android.ext.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page per layout, inflated when the pager first asks for it.
 */
public class ViewPagerAdapter extends PagerAdapter {

	public static interface OnFinishInflateListener {
		public void onFinishInflate(View view, int position);
	}

	private final LayoutInflater m_inflater;
	private final int[] m_layouts;
	private OnFinishInflateListener m_listener;

	public ViewPagerAdapter(Context context, int[] layouts) {
		m_inflater = LayoutInflater.from(context);
		m_layouts = layouts;
	}

	public void setOnFinishInflateListener(OnFinishInflateListener listener) {
		m_listener = listener;
	}

	@Override
	public int getCount() {
		return m_layouts.length;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Inflated without attaching, so the single addView below places it. A page removed by
		// destroyItem is inflated anew when asked again, and the listener fires each time.
		View view = m_inflater.inflate(m_layouts[position], container, false);
		container.addView(view);
		if (m_listener != null)
			m_listener.onFinishInflate(view, position);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// The page object is the view itself, so identity is enough.
		return view == object;
	}
}
