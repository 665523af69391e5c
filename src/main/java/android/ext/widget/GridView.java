/*
 * fill() binds one tile per adapter item, wraps it in a Cell and adds the Cell as a child.
 * onMeasure sizes the cells and calls place() to give every child a cell in a BitSet occupancy
 * map; onLayout then positions the children through left()/top(), and updateVisibility() reports
 * tiles entering or leaving view. Touches past the slop scroll the grid and end in an OverScroller
 * fling. A long press on a draggable tile sets m_drag, which sends the rest of the gesture through
 * dispatchTouchEvent to drop(), and drop() either offers the tile for deletion or lets moveTo()
 * rewrite positions. The package-private fields and hooks are overridden by Gallery3d's Grid.
 */
package android.ext.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Tiles of one or more cells on a grid of numColumns columns, one per adapter item, scrolling
 * vertically. A tile whose position ((row << 8) | column) is free keeps it; the others take, in
 * adapter order, the first free place where they fit, row by row. With drag enabled a long press
 * lifts a draggable tile: dropped elsewhere it takes that place (tiles there make room), dropped on
 * the band shown at the bottom it is offered to the OnItemDeletedListener when deletable.
 */
public class GridView extends AdapterView<ArrayAdapter> implements Scrollable {

	/**
	 * Called from moveTo() for each tile whose place changed, after its LayoutParams.position
	 * holds the new value.
	 */
	public static interface OnItemUpdatedListener {
		public void onItemUpdated(ViewGroup parent, View view, int position, long id);
	}

	/**
	 * Called from drop() for a deletable tile released over the delete band. The grid does not
	 * remove the tile itself; it goes away only when the adapter changes and the observer refills.
	 */
	public static interface OnItemDeletedListener {
		public boolean onItemDeleted(ViewGroup parent, View view, int position, long id);
	}

	public static interface OnVisibilityChangeListener {
		public void onVisibilityChanged(View view, int visibility);
	}

	/**
	 * fill() gives a tile and its Cell the same LayoutParams object, so the cell that place()
	 * writes is seen through either view.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		/**
		 * (row << 8) | column, or -1 to be placed automatically.
		 */
		public int position = -1;
		public int columnSpan = 1;
		public int rowSpan = 1;
		/**
		 * Only checked while setDragEnabled(true) is in effect.
		 */
		public boolean draggable;
		public boolean deletable;
		// the cell taken (row * columns + column) and the visibility last reported
		int cell = -1;
		/**
		 * -1 matches neither VISIBLE nor INVISIBLE, so the first updateVisibility() always reports
		 * the tile.
		 */
		int visibility = -1;

		/**
		 * The widths given here play no part in sizing, because onMeasure gives each child EXACTLY
		 * specs taken from its spans.
		 */
		public LayoutParams() {
			super(MATCH_PARENT, MATCH_PARENT);
		}
	}

	private ArrayAdapter m_adapter;
	/**
	 * Replaced on every setAdapter and null without an adapter, which is why fill() checks it
	 * before recycling leftovers.
	 */
	private Recycler m_recycler;
	/**
	 * Any adapter change rebinds every tile.
	 */
	private final DataSetObserver m_observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}
	};
	/**
	 * toCell() reads the column from the low 8 bits of a position, so only columns 0 to 255 can be
	 * stated as positions.
	 */
	int m_numColumns = 1;
	/**
	 * Rows of a page (Workspace); 0 for one page of unbounded height.
	 */
	int m_rowCount = 0;
	int m_horizontalSpacing, m_verticalSpacing;
	private int m_columnWidth, m_rowHeight;
	// computed by the last measure
	int m_width, m_cellWidth, m_cellHeight, m_rows;
	/**
	 * Scroll range; with pages it is the measured height itself.
	 */
	private int m_contentHeight;
	/**
	 * Takes its cell before any tile, is never recycled or hidden by updateVisibility(), and no
	 * tile can be dropped over it.
	 */
	View m_static;
	private boolean m_dragEnabled;
	/**
	 * The lifted Cell; while it is non-null, dispatchTouchEvent handles the gesture as a drag.
	 */
	private View m_drag;
	/**
	 * 56 dp, for example 112 px at density 2.
	 */
	private final int m_deleteHeight;
	private final Drawable m_deleteIcon;
	private final Paint m_deletePaint = new Paint();
	final OverScroller m_scroller;
	private VelocityTracker m_tracker;
	private final int m_slop, m_maxVelocity;
	/**
	 * The down point anchors the slop test and the drag translation; the last point drives
	 * incremental scrolling.
	 */
	private float m_downX, m_downY, m_lastX, m_lastY;
	boolean m_scrolling;
	private OnItemUpdatedListener m_updatedListener;
	private OnItemDeletedListener m_deletedListener;
	private OnVisibilityChangeListener m_visibilityListener;
	private Scrollable.OnScrollChangedListener m_scrollListener;

	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration vc = ViewConfiguration.get(context);
		m_slop = vc.getScaledTouchSlop();
		m_maxVelocity = vc.getScaledMaximumFlingVelocity();
		m_scroller = new OverScroller(context);
		m_deleteHeight = (int) (56 * getResources().getDisplayMetrics().density);
		m_deleteIcon = getResources().getDrawable(android.R.drawable.ic_menu_delete);
		m_deletePaint.setColor(0x80ff0000);
		// Required for getChildDrawingOrder() to be consulted, which is how the lifted tile gets
		// drawn on top.
		setChildrenDrawingOrderEnabled(true);
	}

	@Override
	public ArrayAdapter getAdapter() {
		return m_adapter;
	}

	@Override
	public void setAdapter(ArrayAdapter adapter) {
		if (m_adapter != null) {
			m_adapter.unregisterDataSetObserver(m_observer);
			// Runs while m_adapter is still the old adapter, so the old tiles go back to the
			// adapter that created them.
			recycle();
		}
		// This also removes the static view; fill() adds it back.
		removeAllViewsInLayout();
		// A lifted tile belongs to the old adapter's views, so the drag is dropped.
		m_drag = null;
		m_adapter = adapter;
		m_recycler = adapter != null ? new Recycler(adapter) : null;
		if (adapter != null)
			adapter.registerDataSetObserver(m_observer);
		fill();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	public void setNumColumns(int numColumns) {
		// Changing the column count renumbers every cell, and explicit positions whose column
		// falls out of range go back to automatic placement.
		m_numColumns = numColumns;
		requestLayout();
	}

	/**
	 * 0 (the default) shares the width between the columns.
	 */
	public void setColumnWidth(int width) {
		m_columnWidth = width;
		requestLayout();
	}

	/**
	 * 0 (the default) makes square cells, or shares the height between the rows of a page.
	 */
	public void setRowHeight(int height) {
		m_rowHeight = height;
		requestLayout();
	}

	public void setHorizontalSpacing(int spacing) {
		m_horizontalSpacing = spacing;
		requestLayout();
	}

	public void setVerticalSpacing(int spacing) {
		m_verticalSpacing = spacing;
		requestLayout();
	}

	public void setDragEnabled(boolean enabled) {
		m_dragEnabled = enabled;
	}

	public void setOnItemUpdatedListener(OnItemUpdatedListener listener) {
		m_updatedListener = listener;
	}

	public void setOnItemDeletedListener(OnItemDeletedListener listener) {
		m_deletedListener = listener;
	}

	/**
	 * Told when a tile enters (VISIBLE) or leaves (INVISIBLE) the visible area.
	 */
	public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
		m_visibilityListener = listener;
	}

	public void setOnScrollChangedListener(Scrollable.OnScrollChangedListener listener) {
		m_scrollListener = listener;
	}

	/**
	 * Hands every tile, unwrapped from its Cell, to the adapter; the children stay in the grid.
	 */
	public void recycle() {
		for (int i = 0, l = getChildCount(); i < l; i++) {
			if (getChildAt(i) != m_static)
				m_adapter.recycleView(tile(getChildAt(i)));
		}
	}

	/**
	 * Holds one tile, so that a tile's parent has the tile's place in the grid. It shares the
	 * tile's layout params.
	 */
	private static class Cell extends ViewGroup {
		Cell(Context context) {
			super(context);
		}

		@Override
		protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
			// Accepting any params lets the tile's GridView.LayoutParams be shared without
			// conversion.
			return true;
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The tile gets the cell's exact size.
			getChildAt(0).measure(widthMeasureSpec, heightMeasureSpec);
			setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			getChildAt(0).layout(0, 0, r - l, b - t);
		}
	}

	private static View tile(View child) {
		// The static view is not wrapped in a Cell and comes back as it is.
		return child instanceof Cell ? ((Cell) child).getChildAt(0) : child;
	}

	/**
	 * Binds one tile per item, reusing the tile that showed the same item before.
	 */
	private void fill() {
		// Tiles are keyed by tag and matched to items through equals/hashCode. Equal items share
		// one key, so only one of them can reuse an old view.
		HashMap<Object, View> old = new HashMap<Object, View>();
		for (int i = 0, l = getChildCount(); i < l; i++) {
			if (getChildAt(i) != m_static)
				old.put(tile(getChildAt(i)).getTag(), tile(getChildAt(i)));
		}
		removeAllViewsInLayout();
		for (int p = 0, count = m_adapter != null ? m_adapter.getCount() : 0; p < count; p++) {
			View view = old.remove(m_adapter.getItem(p));
			// When validate() returns null for this position, the old view goes back to the
			// recycler and a new one is obtained instead.
			if (view != null && m_recycler.validate(view, p) == null) {
				m_recycler.recycle(view);
				view = null;
			}
			View child = m_adapter.getView(p, view != null ? view : m_recycler.obtain(p), this);
			// The listeners go on the tile rather than the Cell, so handlers receive the view
			// whose tag names the item.
			child.setOnClickListener(m_click);
			child.setOnLongClickListener(m_longClick);
			// A reused tile keeps its Cell, so a lifted tile stays the same child across a refill.
			Cell cell = child.getParent() instanceof Cell ? (Cell) child.getParent() : new Cell(getContext());
			if (child.getParent() != cell)
				cell.addView(child, child.getLayoutParams());
			// The cell shares the tile's params object, so spans and cell numbers written to one
			// are seen through the other.
			cell.setLayoutParams(child.getLayoutParams());
			addViewInLayout(cell, -1, child.getLayoutParams(), true);
		}
		// Appended last, but place() still gives it its cell first.
		if (m_static != null)
			addViewInLayout(m_static, -1, m_static.getLayoutParams(), true);
		// Tiles left in the map showed items that are gone.
		for (View view : old.values()) {
			if (m_recycler != null)
				m_recycler.recycle(view);
		}
		// A drag survives only if its Cell was reused.
		if (m_drag != null && m_drag.getParent() != this)
			m_drag = null;
		requestLayout();
		invalidate();
	}

	private final OnClickListener m_click = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// -1 means the tag matches no item any more, and the click is then ignored.
			int position = m_adapter.getPosition(view.getTag());
			if (position != -1)
				performItemClick(view, position, m_adapter.getItemId(position));
		}
	};

	private final OnLongClickListener m_longClick = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View view) {
			if (m_dragEnabled && ((LayoutParams) view.getLayoutParams()).draggable) {
				// The Cell is stored, not the tile, because Cells are the grid's children.
				m_drag = (View) view.getParent();
				// the rest of the gesture belongs to the grid: the tile gets a cancel
				MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0);
				// Calling super skips this class's dispatchTouchEvent, which with m_drag set would
				// treat the cancel as a drop.
				GridView.super.dispatchTouchEvent(cancel);
				cancel.recycle();
				// Stops a scrolling parent from taking the drag gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				m_drag.setScaleX(1.1f);
				m_drag.setScaleY(1.1f);
				invalidate();
				return true;
			}
			int position = m_adapter.getPosition(view.getTag());
			OnItemLongClickListener listener = getOnItemLongClickListener();
			return listener != null && position != -1
					&& listener.onItemLongClick(GridView.this, view, position, m_adapter.getItemId(position));
		}
	};

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return generateDefaultLayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return generateDefaultLayoutParams();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams();
	}

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Checking against the class of generateDefaultLayoutParams() lets a subclass that returns
		// its own params type have that type checked instead.
		return generateDefaultLayoutParams().getClass().isInstance(p);
	}

	// Layout

	int toCell(int position) {
		// Bits 0 to 7 hold the column, bits 8 to 15 the row and the higher bits the page. Without
		// pages, the bits above 8 together form the row.
		int col = position & 0xff, row = (position >> 8) & 0xff, page = position >> 16;
		if (position < 0 || col >= m_numColumns || (m_rowCount > 0 && row >= m_rowCount))
			return -1;
		// Example: 4 columns, rowCount 3, page 1, row 2, column 1 gives ((1 * 3) + 2) * 4 + 1 =
		// 21.
		return ((m_rowCount > 0 ? page * m_rowCount : page << 8) + row) * m_numColumns + col;
	}

	int toPosition(int cell) {
		int row = cell / m_numColumns, col = cell % m_numColumns;
		// This is the inverse of toCell(): cell 21 with 4 columns and rowCount 3 is row 5, column
		// 1, which gives page 1, row 2, that is (1 << 16) | (2 << 8) | 1.
		return m_rowCount > 0 ? (row / m_rowCount) << 16 | (row % m_rowCount) << 8 | col : row << 8 | col;
	}

	private int columnSpan(LayoutParams lp) {
		return Math.min(lp.columnSpan, m_numColumns);
	}

	private int rowSpan(LayoutParams lp) {
		return m_rowCount > 0 ? Math.min(lp.rowSpan, m_rowCount) : lp.rowSpan;
	}

	/**
	 * Gives every child its cell (the static view first, then the tiles whose position is free,
	 * then the others) and returns the number of rows taken.
	 */
	int place() {
		BitSet used = new BitSet();
		int rows = 0;
		for (int i = 0, l = getChildCount(); i < l; i++)
			((LayoutParams) getChildAt(i).getLayoutParams()).cell = -1;
		if (m_static != null)
			rows = take(used, m_static, false, rows);
		for (int pass = 0; pass < 2; pass++) {
			for (int i = 0, l = getChildCount(); i < l; i++)
				rows = take(used, getChildAt(i), pass == 1, rows);
		}
		return rows;
	}

	private int take(BitSet used, View child, boolean anywhere, int rows) {
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		int cs = columnSpan(lp), rs = rowSpan(lp), cell = -1;
		// Already placed this round, either as the static view or in pass 0.
		if (lp.cell != -1)
			return rows;
		if (!anywhere) {
			int c = toCell(lp.position);
			if (c >= 0 && fits(used, c, cs, rs))
				cell = c;
		} else {
			// The scan ends because spans are clamped to the grid, so a free stretch past all used
			// cells always fits.
			cell = used.nextClearBit(0);
			while (!fits(used, cell, cs, rs))
				cell = used.nextClearBit(cell + 1);
		}
		// Only pass 0 can get here, when the explicit position is invalid or taken.
		if (cell == -1)
			return rows;
		lp.cell = cell;
		int row = cell / m_numColumns, col = cell % m_numColumns;
		for (int r = row; r < row + rs; r++)
			used.set(r * m_numColumns + col, r * m_numColumns + col + cs);
		return Math.max(rows, row + rs);
	}

	private boolean fits(BitSet used, int cell, int cs, int rs) {
		int row = cell / m_numColumns, col = cell % m_numColumns;
		// With pages, a tile may not cross a page's bottom: with rowCount 3, a tile spanning 2
		// rows that starts at row 2 is rejected because 2 + 2 > 3.
		if (col + cs > m_numColumns || (m_rowCount > 0 && row % m_rowCount + rs > m_rowCount))
			return false;
		for (int r = row; r < row + rs; r++) {
			int next = used.nextSetBit(r * m_numColumns + col);
			// Any used bit inside this row's span means the tile would overlap.
			if (next != -1 && next < r * m_numColumns + col + cs)
				return false;
		}
		return true;
	}

	/**
	 * Pages (Workspace) lie side by side and keep a spacing at their edges.
	 */
	int left(int cell) {
		int x = getPaddingLeft() + cell % m_numColumns * (m_cellWidth + m_horizontalSpacing);
		// The page index is row / rowCount; each page is offset by one grid width plus one spacing
		// at its left edge.
		return m_rowCount > 0 ? x + cell / m_numColumns / m_rowCount * m_width + m_horizontalSpacing : x;
	}

	int top(int cell) {
		int row = cell / m_numColumns;
		return getPaddingTop() + (m_rowCount > 0 ? row % m_rowCount * (m_cellHeight + m_verticalSpacing) + m_verticalSpacing
				: row * (m_cellHeight + m_verticalSpacing));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// With pages, spacing is also kept at both outer edges (numColumns + 1 gaps); otherwise it
		// lies only between columns. Example: width 1000, no padding, 4 columns, spacing 8, no
		// pages gives (1000 - 3 * 8) / 4 = 244.
		int edges = m_rowCount > 0 ? 1 : -1;
		m_width = MeasureSpec.getSize(widthMeasureSpec);
		m_cellWidth = m_columnWidth > 0 ? m_columnWidth
				: (m_width - getPaddingLeft() - getPaddingRight() - (m_numColumns + edges) * m_horizontalSpacing) / m_numColumns;
		// Without pages the cells are square; pages split the height into rowCount rows with
		// rowCount + 1 gaps.
		m_cellHeight = m_rowHeight > 0 ? m_rowHeight : m_rowCount == 0 ? m_cellWidth
				: (height - getPaddingTop() - getPaddingBottom() - (m_rowCount + 1) * m_verticalSpacing) / m_rowCount;
		// Cells have to be assigned before children are measured and laid out. m_rows is also read
		// by Gallery3d's Grid.
		m_rows = place();
		for (int i = 0, l = getChildCount(); i < l; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			int cs = columnSpan(lp), rs = rowSpan(lp);
			// Example: a tile spanning 2 columns of 244 px with spacing 8 is 496 px wide.
			child.measure(MeasureSpec.makeMeasureSpec(cs * m_cellWidth + (cs - 1) * m_horizontalSpacing, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(rs * m_cellHeight + (rs - 1) * m_verticalSpacing, MeasureSpec.EXACTLY));
		}
		m_contentHeight = m_rowCount > 0 ? height : getPaddingTop() + getPaddingBottom() + Math.max(m_rows * (m_cellHeight + m_verticalSpacing) - m_verticalSpacing, 0);
		// An UNSPECIFIED height, as inside a vertical scroller, takes the full content height;
		// otherwise the grid keeps the given height and scrolls itself.
		setMeasuredDimension(m_width, MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? m_contentHeight : height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// left() and top() are overridable, which lets Gallery3d's Grid turn the layout
			// sideways. After place(), every child has a cell.
			int x = left(lp.cell), y = top(lp.cell);
			child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
		}
		// Pulls the scroll back when the content has shrunk below the current offset.
		if (getScrollY() > maxScrollY())
			scrollTo(getScrollX(), maxScrollY());
		updateVisibility();
	}

	void updateVisibility() {
		updateVisibility(getScrollX(), getScrollY(), getScrollX() + getWidth(), getScrollY() + getHeight());
	}

	/**
	 * Shows the tiles crossing the given area, hides the others, and reports the changes.
	 */
	final void updateVisibility(int l, int t, int r, int b) {
		for (int i = 0, n = getChildCount(); i < n; i++) {
			View child = getChildAt(i);
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			// The inequalities are strict, so a tile that only touches the area's edge counts as
			// invisible.
			int visibility = child.getRight() > l && child.getLeft() < r && child.getBottom() > t && child.getTop() < b ? VISIBLE : INVISIBLE;
			// The static view is never hidden. Comparing with the last reported value keeps the
			// listener to real changes.
			if (child != m_static && lp.visibility != visibility) {
				lp.visibility = visibility;
				child.setVisibility(visibility);
				if (m_visibilityListener != null)
					m_visibilityListener.onVisibilityChanged(tile(child), visibility);
			}
		}
	}

	// Scrolling

	@Override
	protected int computeVerticalScrollRange() {
		return m_contentHeight;
	}

	private int maxScrollX() {
		// With View's default horizontal range and extent this is 0, so only a subclass that
		// widens the range can scroll sideways.
		return Math.max(computeHorizontalScrollRange() - computeHorizontalScrollExtent(), 0);
	}

	private int maxScrollY() {
		return Math.max(computeVerticalScrollRange() - computeVerticalScrollExtent(), 0);
	}

	@Override
	public void setScrollOffset(int offset) {
		scrollTo(getScrollX(), Math.max(0, Math.min(offset, maxScrollY())));
	}

	@Override
	public int getScrollOffset() {
		return getScrollY();
	}

	@Override
	public int getScrollRange() {
		return m_contentHeight;
	}

	@Override
	public int getScrollExtent() {
		return getHeight();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		updateVisibility();
		if (m_scrollListener != null)
			m_scrollListener.onScrollChanged(this, t);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		track(e);
		if (e.getActionMasked() == MotionEvent.ACTION_DOWN)
			down(e);
		else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && !m_scrolling)
			startScrolling(e);
		// Once true, later events go to onTouchEvent. A down during a fling sets it at once, so
		// that touch takes over the scroll.
		return m_scrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		track(e);
		// the down went through onInterceptTouchEvent already
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (!m_scrolling)
				startScrolling(e);
			if (m_scrolling) {
				// Scrolls by the movement since the last event, clamped to the range on both axes.
				scrollTo(Math.max(0, Math.min(getScrollX() + (int) (m_lastX - e.getX()), maxScrollX())),
						Math.max(0, Math.min(getScrollY() + (int) (m_lastY - e.getY()), maxScrollY())));
				m_lastX = e.getX();
				m_lastY = e.getY();
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// when the first finger lifts, keep following one that stays down
			final int i = e.getActionIndex() == 0 ? 1 : 0;
			m_lastX = e.getX(i);
			m_lastY = e.getY(i);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (m_scrolling) {
				// Pixels per second, capped at the system's maximum fling velocity.
				m_tracker.computeCurrentVelocity(1000, m_maxVelocity);
				onRelease(m_tracker.getXVelocity(), m_tracker.getYVelocity());
			}
			m_scrolling = false;
			// Released at the end of each gesture; track() obtains a new one on the next event.
			m_tracker.recycle();
			m_tracker = null;
			break;
		}
		return true;
	}

	private void track(MotionEvent e) {
		if (m_tracker == null)
			m_tracker = VelocityTracker.obtain();
		m_tracker.addMovement(e);
	}

	private void down(MotionEvent e) {
		m_downX = m_lastX = e.getX();
		m_downY = m_lastY = e.getY();
		// a touch stops a running fling and carries on from there
		m_scrolling = !m_scroller.isFinished();
		m_scroller.abortAnimation();
	}

	/**
	 * Starts scrolling once the finger has moved past the slop along a direction the grid can
	 * scroll in.
	 */
	private void startScrolling(MotionEvent e) {
		float dx = e.getX() - m_downX, dy = e.getY() - m_downY;
		// A finger moving right (dx > 0) shows content to the left, hence direction -1. The axis
		// must also dominate the other one, so diagonal moves near 45 degrees start nothing.
		if ((Math.abs(dx) > m_slop && Math.abs(dx) > Math.abs(dy) && canScrollHorizontally(dx > 0 ? -1 : 1))
				|| (Math.abs(dy) > m_slop && Math.abs(dy) > Math.abs(dx) && canScrollVertically(dy > 0 ? -1 : 1))) {
			m_scrolling = true;
			m_lastX = e.getX();
			m_lastY = e.getY();
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	void onRelease(float velocityX, float velocityY) {
		// Velocities are negated because the scroll offset moves opposite to the finger; the fling
		// is bounded to 0..max on each axis.
		m_scroller.fling(getScrollX(), getScrollY(), -(int) velocityX, -(int) velocityY, 0, maxScrollX(), 0, maxScrollY());
		invalidate();
	}

	/**
	 * Hook for subclasses; does nothing here.
	 */
	void onScrollFinished() {
	}

	@Override
	public void computeScroll() {
		if (m_scroller.computeScrollOffset()) {
			scrollTo(m_scroller.getCurrX(), m_scroller.getCurrY());
			invalidate();
			// Called once, on the frame where the fling ends.
			if (m_scroller.isFinished())
				onScrollFinished();
		}
	}

	// Dragging

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		if (m_drag == null)
			return super.dispatchTouchEvent(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// Offsets are taken from the down point, which onInterceptTouchEvent recorded, so the
			// tile follows the finger.
			m_drag.setTranslationX(e.getX() - m_downX);
			m_drag.setTranslationY(e.getY() - m_downY);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			// Example: at height 800 with a 112 px band, a release at y >= 688 asks for deletion.
			// A tile that is not deletable is moved there instead.
			drop(e.getY() >= getHeight() - m_deleteHeight, true);
			break;
		case MotionEvent.ACTION_CANCEL:
			// A cancel only puts the tile back, without moving it.
			drop(false, false);
			break;
		}
		return true;
	}

	private void drop(boolean delete, boolean move) {
		View view = m_drag;
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		// The dropped position is read before the translation is reset below.
		int x = view.getLeft() + (int) view.getTranslationX(), y = view.getTop() + (int) view.getTranslationY();
		m_drag = null;
		view.setTranslationX(0);
		view.setTranslationY(0);
		view.setScaleX(1);
		view.setScaleY(1);
		invalidate();
		int position = m_adapter.getPosition(tile(view).getTag());
		if (delete && lp.deletable) {
			if (m_deletedListener != null && position != -1)
				m_deletedListener.onItemDeleted(this, tile(view), position, m_adapter.getItemId(position));
		} else if (move) {
			moveTo(view, cellAt(lp, x, y));
		}
	}

	/**
	 * The cell nearest to a tile's top left corner at (x, y), on the page shown.
	 */
	private int cellAt(LayoutParams lp, int x, int y) {
		int edges = m_rowCount > 0 ? 1 : 0;
		// With pages, the page shown is the scroll offset rounded to whole grid widths.
		int page = m_rowCount > 0 && m_width > 0 ? Math.round(getScrollX() / (float) m_width) : 0;
		// Example: no pages, cells 244 px, spacing 8, no padding, x = 260 gives round(260 / 252) =
		// column 1.
		int col = Math.round((x - page * m_width - getPaddingLeft() - edges * m_horizontalSpacing) / (float) (m_cellWidth + m_horizontalSpacing));
		int row = Math.round((y - getPaddingTop() - edges * m_verticalSpacing) / (float) (m_cellHeight + m_verticalSpacing));
		// Clamping keeps the whole span inside the columns; without pages, rows are open downward.
		col = Math.max(0, Math.min(col, m_numColumns - columnSpan(lp)));
		row = Math.max(row, 0);
		if (m_rowCount > 0)
			row = Math.min(row, m_rowCount - rowSpan(lp)) + page * m_rowCount;
		return row * m_numColumns + col;
	}

	/**
	 * Puts a tile at cell (not over the static view); the tiles it covers are placed again. All of
	 * them keep their new place as position and are reported updated.
	 */
	private void moveTo(View view, int cell) {
		LayoutParams lp = (LayoutParams) view.getLayoutParams();
		int cs = columnSpan(lp), rs = rowSpan(lp);
		// Dropping on the same cell, or over the static view, changes nothing.
		if (cell == lp.cell || overlaps(m_static, cell, cs, rs))
			return;
		ArrayList<View> moved = new ArrayList<View>();
		moved.add(view);
		for (int i = 0, l = getChildCount(); i < l; i++) {
			View child = getChildAt(i);
			if (child != view && child != m_static && overlaps(child, cell, cs, rs)) {
				((LayoutParams) child.getLayoutParams()).position = -1;
				moved.add(child);
			}
		}
		lp.position = toPosition(cell);
		// Cells are assigned at once, while the views move only on the next layout.
		place();
		// Every moved tile, including the ones pushed aside, now keeps an explicit position read
		// from its new cell.
		int[] positions = new int[moved.size()];
		for (int i = 0; i < positions.length; i++)
			positions[i] = toPosition(((LayoutParams) moved.get(i).getLayoutParams()).cell);
		requestLayout();
		// a listener may rebind the tiles, so each gets its position again just before its call
		for (int i = 0; i < positions.length; i++) {
			View child = tile(moved.get(i));
			((LayoutParams) child.getLayoutParams()).position = positions[i];
			int position = m_adapter.getPosition(child.getTag());
			if (m_updatedListener != null && position != -1)
				m_updatedListener.onItemUpdated(this, child, position, m_adapter.getItemId(position));
		}
	}

	private boolean overlaps(View child, int cell, int cs, int rs) {
		if (child == null)
			return false;
		LayoutParams lp = (LayoutParams) child.getLayoutParams();
		int n = m_numColumns, row = lp.cell / n, col = lp.cell % n;
		// Rectangle intersection in whole cells; a null view, such as an absent static view, never
		// overlaps.
		return col < cell % n + cs && cell % n < col + columnSpan(lp) && row < cell / n + rs && cell / n < row + rowSpan(lp);
	}

	@Override
	protected int getChildDrawingOrder(int count, int i) {
		// the lifted tile is drawn last
		int drag = m_drag != null ? indexOfChild(m_drag) : -1;
		// Example: count 5 with the drag at index 1 gives the order 0, 2, 3, 4, 1.
		return drag < 0 || i < drag ? i : i == count - 1 ? drag : i + 1;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Drawn after the children, at the visible bottom; the scroll offset is added because the
		// canvas is in scrolled coordinates.
		if (m_drag != null && ((LayoutParams) m_drag.getLayoutParams()).deletable) {
			int l = getScrollX(), b = getScrollY() + getHeight(), t = b - m_deleteHeight;
			canvas.drawRect(l, t, l + getWidth(), b, m_deletePaint);
			int w = m_deleteIcon.getIntrinsicWidth(), h = m_deleteIcon.getIntrinsicHeight();
			// Centers the icon in the band from its intrinsic size.
			m_deleteIcon.setBounds(l + (getWidth() - w) / 2, t + (m_deleteHeight - h) / 2, l + (getWidth() + w) / 2, t + (m_deleteHeight + h) / 2);
			m_deleteIcon.draw(canvas);
		}
	}
}
