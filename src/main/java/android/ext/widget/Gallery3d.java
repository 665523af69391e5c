/*
 * Hosts one Grid, a GridView turned on its side, and forwards its setters and listeners to it, so
 * setRowCount sets the grid's column count. The Grid numbers cells down a gallery column first:
 * cell n sits in row n % rows and column n / rows. Every scroll and every layout calls update().
 * update() first reports which tiles lie in the scrolled window, then turns and shrinks each tile
 * by its distance from the gallery's center.
 */
package android.ext.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;

/**
 * A gallery scrolling horizontally over several rows: items fill the rows of a column before the
 * next column. Tiles turn away and shrink towards the sides. Its only child is the grid of items.
 */
public class Gallery3d extends HorizontalScrollView {
	private final Grid m_grid;

	public Gallery3d(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		m_grid = new Grid(context);
		// The grid measures its own width from the number of grid rows placed, while its height
		// follows the gallery.
		addView(m_grid, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setAdapter(ArrayAdapter adapter) {
		m_grid.setAdapter(adapter);
	}

	public void setRowCount(int count) {
		m_grid.setNumColumns(count);
	}

	public void setColumnWidth(int width) {
		m_grid.setColumnWidth(width);
	}

	public void setRowHeight(int height) {
		m_grid.setRowHeight(height);
	}

	public void setHorizontalSpacing(int spacing) {
		m_grid.setHorizontalSpacing(spacing);
	}

	public void setVerticalSpacing(int spacing) {
		m_grid.setVerticalSpacing(spacing);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		m_grid.setOnItemClickListener(listener);
	}

	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener) {
		m_grid.setOnItemLongClickListener(listener);
	}

	/**
	 * Told when an item scrolls into (VISIBLE) or out of (INVISIBLE) view.
	 */
	public void setOnVisibilityChangeListener(GridView.OnVisibilityChangeListener listener) {
		m_grid.setOnVisibilityChangeListener(listener);
	}

	public void recycle() {
		m_grid.recycle();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		update();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// update() runs after super has placed the grid, because tile positions and the scroll
		// offset are only final then.
		update();
	}

	private void update() {
		m_grid.updateVisibility();
		float center = getScrollX() + getWidth() / 2f;
		for (int i = 0, l = m_grid.getChildCount(); i < l; i++) {
			View child = m_grid.getChildAt(i);
			// Adding the grid's left edge to the tile's left edge puts the tile in the same
			// scrolled coordinates as center. The result is scaled by the gallery width, with a
			// minimum of 1 so a zero width before layout cannot divide by zero.
			float d = (m_grid.getLeft() + child.getLeft() + child.getWidth() / 2f - center) / Math.max(getWidth(), 1);
			d = Math.max(-1, Math.min(d, 1));
			// Example: with a gallery 1000 px wide, a tile centered 500 px right of center gives d
			// = 0.5, a rotation of -15 degrees and a scale of 0.925; at the edge it reaches -30
			// degrees and 0.85.
			child.setRotationY(-30 * d);
			child.setScaleX(1 - 0.15f * Math.abs(d));
			child.setScaleY(1 - 0.15f * Math.abs(d));
		}
	}

	/**
	 * A GridView turned on its side: its columns are the gallery's rows.
	 */
	private static class Grid extends GridView {

		public Grid(Context context) {
			super(context, null);
		}

		@Override
		int left(int cell) {
			// Cell / m_numColumns is the gallery column, so tiles advance one cell width per
			// column of the gallery.
			return getPaddingLeft() + cell / m_numColumns * (m_cellWidth + m_horizontalSpacing);
		}

		@Override
		int top(int cell) {
			return getPaddingTop() + cell % m_numColumns * (m_cellHeight + m_verticalSpacing);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// m_rows, filled in by super's place(), counts the gallery's columns here, and
			// m_numColumns counts its rows. Max(…, 0) keeps an empty grid at padding size.
			setMeasuredDimension(getPaddingLeft() + getPaddingRight() + Math.max(m_rows * (m_cellWidth + m_horizontalSpacing) - m_horizontalSpacing, 0),
					getPaddingTop() + getPaddingBottom() + Math.max(m_numColumns * (m_cellHeight + m_verticalSpacing) - m_verticalSpacing, 0));
		}

		@Override
		void updateVisibility() {
			View gallery = (View) getParent();
			if (gallery != null) {
				// The window is the gallery's scrolled span converted into the grid's own
				// coordinates; vertically it always covers the whole grid.
				int l = gallery.getScrollX() - getLeft();
				updateVisibility(l, 0, l + gallery.getWidth(), getHeight());
			}
		}
	}
}
