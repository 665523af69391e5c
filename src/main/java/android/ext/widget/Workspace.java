package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Pages of tiles side by side, scrolled one page at a time (a magazine layout). A tile's position
 * is (page << 16) | (row << 8) | column, or -1 to be placed automatically; tiles never cross a
 * page. A static view (such as an advert) keeps its position whatever the adapter holds. Defaults
 * to pages of 12 x 12 cells sharing the view's size.
 */
public class Workspace extends GridView {

	public static interface OnPageChangeListener {
		public void onPageChanged(Workspace workspace, int index);
	}

	public static interface OnItemUpdatedListener extends GridView.OnItemUpdatedListener {
	}

	public static interface OnItemDeletedListener extends GridView.OnItemDeletedListener {
	}

	public static interface OnVisibilityChangeListener extends GridView.OnVisibilityChangeListener {
	}

	public static class LayoutParams extends GridView.LayoutParams {
	}

	private final int m_minVelocity;
	private int m_page = 0;
	private OnPageChangeListener m_pageListener;

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
		m_numColumns = 12;
		m_rowCount = 12;
	}

	public void setColumnCount(int count) {
		setNumColumns(count);
	}

	public void setRowCount(int count) {
		m_rowCount = count;
		requestLayout();
	}

	/**
	 * The view (with Workspace.LayoutParams) takes its position before the adapter's tiles; null
	 * removes it.
	 */
	public void setStaticView(View view) {
		if (m_static != null)
			removeViewInLayout(m_static);
		m_static = view;
		if (view != null)
			addViewInLayout(view, -1, view.getLayoutParams(), true);
		requestLayout();
	}

	public View getStaticView() {
		return m_static;
	}

	public int getPageCount() {
		return (m_rows + m_rowCount - 1) / m_rowCount;
	}

	/**
	 * A page not laid out yet is kept and shown once it is.
	 */
	public void setCurrentPage(int index) {
		m_scroller.abortAnimation();
		setPage(index);
		requestLayout();
	}

	public int getCurrentPageIndex() {
		return Math.max(0, Math.min(m_page, getPageCount() - 1));
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		m_pageListener = listener;
	}

	private void setPage(int index) {
		boolean changed = index != m_page;
		m_page = index;
		if (changed && m_pageListener != null)
			m_pageListener.onPageChanged(this, index);
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	protected int computeHorizontalScrollRange() {
		return Math.max(getPageCount(), 1) * getWidth();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (m_scroller.isFinished() && !m_scrolling)
			scrollTo(getCurrentPageIndex() * getWidth(), 0);
	}

	/**
	 * Settles on the nearest page, or on the next one in the direction of a fling.
	 */
	@Override
	void onRelease(float velocityX, float velocityY) {
		int width = getWidth(), x = getScrollX();
		int page = Math.abs(velocityX) > m_minVelocity ? (velocityX < 0 ? x / width + 1 : x / width) : Math.round(x / (float) width);
		page = Math.max(0, Math.min(page, getPageCount() - 1));
		m_scroller.startScroll(x, 0, page * width - x, 0, 400);
		invalidate();
	}

	@Override
	void onScrollFinished() {
		setPage(Math.round(getScrollX() / (float) getWidth()));
	}
}
