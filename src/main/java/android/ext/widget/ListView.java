package android.ext.widget;

import android.content.Context;
import android.ext.util.Log;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;

/**
 * ListView enhancements:
 * <ol>
 * <li>Synchronize scroll position after data changes</li>
 * <li>Handle errors while computing layouts</li>
 * <li>Implement {@link Scrollable} interface</li>
 * <li>Saves and restores the first position and its top offset</li>
 * <li>Recycle views</li>
 * </ol>
 */
public class ListView extends android.widget.ListView implements Scrollable,
		AbsListView.RecyclerListener {

	// handling scroll
	//
	// cache current scroll offsets, compute new offsets and store
	// current ones. this double cache trick avoid issues with re-usage
	// of arrays while still being simple
	private final SparseArray<Integer> ARRAY1 = new SparseArray<Integer>();
	private final SparseArray<Integer> ARRAY2 = new SparseArray<Integer>();
	/**
	 * -1 means no position is remembered. Every use of the other sync fields is gated on this.
	 */
	private int mSyncPosition = -1;

	private long mSyncRowId = Long.MIN_VALUE;

	private int mSpecificTop = 0;

	private int mScrollY = 0;

	private SparseArray<Integer> m_previous = ARRAY1;

	public ListView(Context context) {
		this(context, null);
	}

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setRecyclerListener(this);
	}

	@Override
	protected void layoutChildren() {
		try {
			// An IllegalStateException during layout is logged and swallowed, so this pass may
			// leave children partly laid out.
			super.layoutChildren();
		} catch (final IllegalStateException e) {
			// log the exception and keep going
			Log.w(e);
		}
	}

	public void rememberSelectedPosition() {
		// For an empty list, any earlier remembered position is kept.
		if (getCount() > 0) {
			// here we store the first visible position and the
			// scroll offset computed from it's top
			mSyncPosition = getFirstVisiblePosition();
			mSyncRowId = getItemIdAtPosition(mSyncPosition);

			final View v = getChildAt(0);
			// This is the first child's top, negative when it is partly scrolled off. It is
			// restored as the offset from the list top.
			mSpecificTop = v != null ? v.getTop() : 0;
		}
	}

	private int findSyncPosition() {
		final int count = getCount();
		if (count != 0) {
			// first, try to find the remembered row id
			for (int pos = 0; pos < count; pos++) {
				final long rowId = getItemIdAtPosition(pos);
				if (rowId == mSyncRowId) {
					return pos;
				}
			}
			// use the previous position otherwise
			return Math.min(mSyncPosition, count - 1);
		}
		return -1;
	}

	@Override
	protected void handleDataChanged() {
		super.handleDataChanged();
		if (mSyncPosition != -1) {
			// update the list so it gets set at the position
			// we were at before
			final int newPos = findSyncPosition();
			if (newPos != -1) {
				setSelectionFromTop(newPos, mSpecificTop);
			}

			// The position is restored once only; later data changes keep the current scroll.
			mSyncPosition = -1;
		}
	}

	@Override
	public void setScrollOffset(int offset) {
		final int pos = getFirstVisiblePosition();
		// The offset is applied only while the first item is visible; otherwise the call does
		// nothing.
		if (pos == 0) {
			setSelectionFromTop(0, offset);
		}
	}

	@Override
	public int getScrollOffset() {
		return mScrollY;
	}

	@Override
	public int getScrollRange() {
		// FIXME: return real range
		return Integer.MAX_VALUE;
	}

	@Override
	public int getScrollExtent() {
		// FIXME: return real extent
		return 0;
	}

	public void setOnScrollChangedListener(
			final OnScrollChangedListener listener) {
		setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView list, int state) {
				// do nothing
			}

			@Override
			public void onScroll(AbsListView list, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// here we compute an absolute scroll position
				// from the list offsets and visible elements
				if (mScrollY == 0 && firstVisibleItem != 0) {
					mScrollY = Integer.MAX_VALUE / 2;
				}
				mScrollY += computeScrollOffset(firstVisibleItem,
						visibleItemCount);

				// At the top the absolute offset is known exactly, so the accumulated value is
				// replaced.
				if (firstVisibleItem == 0) {
					mScrollY = visibleItemCount > 0 ? -getChildAt(0).getTop()
							: 0;
				}

				listener.onScrollChanged(ListView.this, mScrollY);
			}
		});
	}

	/**
	 * Two arrays alternate between previous and current tops keyed by adapter position, so no map
	 * is allocated per scroll.
	 */
	private int computeScrollOffset(int firstVisiblePosition,
			int visibleItemCount) {
		final SparseArray<Integer> previous = m_previous;
		final SparseArray<Integer> current = previous == ARRAY1 ? ARRAY2
				: ARRAY1;
		// compute scroll by the top difference of the visible
		// items that were already visible before
		int scroll = 0;
		for (int i = 0; i < visibleItemCount; i++) {
			final int top = -getChildAt(i).getTop();
			final Integer before = previous.get(firstVisiblePosition + i);
			if (before != null) {
				// Each match overwrites the last, so the last visible item that was also visible
				// before decides. The result is 0 if nothing overlaps.
				scroll = top - before;
			}
			current.put(firstVisiblePosition + i, top);
		}
		// recycle previous positions
		previous.clear();
		// switch arrays
		m_previous = current;
		// return computed scroll
		return scroll;
	}

	@Override
	public void onMovedToScrapHeap(View view) {
		final ListAdapter adapter = getAdapter();
		// Only ArrayAdapter instances are told about scrapped views; other adapters are ignored.
		if (adapter instanceof ArrayAdapter) {
			((ArrayAdapter) adapter).recycleView(view);
		}
	}

	public void recycle() {
		final int l = getChildCount();
		for (int i = 0; i < l; i++) {
			onMovedToScrapHeap(getChildAt(i));
		}
	}

	public void onSaveInstanceState(Bundle state) {
		rememberSelectedPosition();

		// Nothing is written if the list is empty and no earlier position was remembered.
		if (mSyncPosition != -1) {
			// save the currently selected position
			state.putInt("syncPosition", mSyncPosition);
			state.putLong("syncRowId", mSyncRowId);
			state.putInt("specificTop", mSpecificTop);
		}
	}

	public void onRestoreInstanceState(Bundle state) {
		if (state != null) {
			mSyncPosition = state.getInt("syncPosition", -1);
			mSyncRowId = state.getLong("syncRowId", Long.MIN_VALUE);
			mSpecificTop = state.getInt("specificTop", 0);
		}

		// The sync is applied now only if items exist; otherwise it waits for the next data
		// change.
		if (getCount() > 0) {
			// we pretend the list adapter change so computations
			// can occur now while the view is being created,
			// even passively
			handleDataChanged();
		}
	}
}
