/*
 * Wraps a plain FrameLayout as the pull-to-refresh content. Children added to this view are put
 * into that inner layout. A pull from the top is allowed only when the layout and its chain of
 * first children all sit at scroll position zero, and a pull from the bottom is always allowed.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class PullToRefreshView extends PullToRefreshBase<FrameLayout> {

	public PullToRefreshView(Context context) {
		super(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		// Passes the platform scroll view style as the default style attribute to the base class.
		super(context, attrs, android.R.attr.scrollViewStyle);
	}

	@Override
	protected FrameLayout createRefreshableView(Context context, AttributeSet attrs) {
		FrameLayout layout = new FrameLayout(context, attrs);
		layout.setId(0);
		return layout;
	}

	@Override
	public void addView(View view, ViewGroup.LayoutParams params) {
		// Index -1 appends the child after the existing children of the inner layout.
		addView(view, -1, params);
	}

	@Override
	public void addView(View view, int index, ViewGroup.LayoutParams params) {
		// Children land in the refreshable layout rather than in this wrapper, so views inflated
		// from XML become the pulled content.
		refreshableView.addView(view, index, params);
	}

	@Override
	protected boolean isReadyForPullDown() {
		// Ready only when the view and its chain of first children are all scrolled to the top
		for (View view = refreshableView; view != null;) {
			if (view.getScrollY() != 0) return false;
			// Only child index 0 is followed down the tree, so other children's scroll positions
			// are never checked; an empty ViewGroup returns null here and ends the loop.
			view = view instanceof ViewGroup? ((ViewGroup)view).getChildAt(0): null;
		}
		return true;
	}

	@Override
	protected boolean isReadyForPullUp() {
		return true;
	}
}
