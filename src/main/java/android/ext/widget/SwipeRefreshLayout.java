package android.ext.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Pull to refresh over several registered views, each with its own listener: a pull starts only
 * at the top of the refreshable view now on screen, and refreshes that one.
 */
public class SwipeRefreshLayout extends android.support.v4.widget.SwipeRefreshLayout implements android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener {
	private final ArrayList<View> m_views = new ArrayList<View>();
	private final ArrayList<OnRefreshListener> m_listeners = new ArrayList<OnRefreshListener>();
	private final Rect m_rect = new Rect();

	public SwipeRefreshLayout(Context context) {
		this(context, null);
	}

	public SwipeRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnRefreshListener(this);
	}

	public void addRefreshableView(View view, OnRefreshListener listener) {
		removeRefreshableView(view);
		m_views.add(view);
		m_listeners.add(listener);
	}

	public void removeRefreshableView(View view) {
		int i = m_views.indexOf(view);
		if (i >= 0) {
			m_views.remove(i);
			m_listeners.remove(i);
		}
	}

	public ArrayList<View> getRefreshableViews() {
		return m_views;
	}

	private int getShownView() {
		for (int i = m_views.size() - 1; i >= 0; i--) {
			View view = m_views.get(i);
			if (view.isShown() && view.getGlobalVisibleRect(m_rect))
				return i;
		}
		return -1;
	}

	@Override
	public boolean canChildScrollUp() {
		int i = getShownView();
		return i < 0 || m_views.get(i).canScrollVertically(-1);
	}

	@Override
	public void onRefresh() {
		int i = getShownView();
		if (i >= 0)
			m_listeners.get(i).onRefresh();
		else
			setRefreshing(false);
	}

	/** The spinner comes down from top + offset (e.g. tabs and action bar heights). */
	public void setProgressViewOffset(int top, int offset) {
		int y = top + offset;
		int distance = (int) (64 * getResources().getDisplayMetrics().density);
		setProgressViewOffset(true, y - getProgressCircleDiameter(), y + distance);
	}
}
