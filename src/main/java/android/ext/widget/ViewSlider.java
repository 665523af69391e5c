/*
 * Lays out its children as horizontal pages one page width plus spacing apart, and slides between
 * them by finger drag, fling, D-pad keys or setCurrentView. Without an adapter every child is a
 * page and m_index is the position. With an adapter only the current item and its neighbours are
 * attached, so m_index is 0 or 1 while m_selected holds the adapter position, and the data-set
 * observer rebuilds that window around the selected item's id. Input moves m_x against the
 * reference m_x0; a snap shifts the page index and m_x0 by whole pages, and a Scroller animates
 * m_x back to m_x0. dispatchDraw advances that animation, places every child from the difference,
 * and after a snap swaps neighbour views and posts the change notification.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.ext.util.Log;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.EdgeEffectCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.solvarex.appygamer.R;

public class ViewSlider extends FrameLayout {
	/**
	 * Animation lengths in milliseconds: SNAP_DURATION for key and programmatic snaps,
	 * DRAG_DURATION for settling after a finger release.
	 */
	private static final int SNAP_DURATION = 800;
	private static final int DRAG_DURATION = 400;
	
	/**
	 * Both defaults are replaced in the constructor by the device's scaled minimum fling velocity
	 * (pixels per second) and touch slop (pixels).
	 */
	private float SNAP_VELOCITY = 50; 
	private float SLOP = 16;
	
	private Scroller m_scroller = null;
	private VelocityTracker m_tracker = null;
	/**
	 * m_x0 - m_x is how far, in pixels, the content is shifted toward the next page; it is 0 at
	 * rest.
	 */
	private float m_x0 = 0;
	private float m_y0 = 0;
	private float m_x = 0;
	private float m_y = 0;
	
	/**
	 * m_notify is set by a successful snap and cleared by dispatchDraw once the settle animation
	 * has ended and the neighbour views are updated.
	 */
	private boolean m_drag = false;
	private boolean m_notify = false;
	
	private ArrayAdapter m_adapter = null;
	/**
	 * m_itemId is the selected item's id, or Long.MIN_VALUE for none, used to find the item again
	 * after a data change; m_selected is -1 when nothing is selected; m_index is the child index
	 * of the current page.
	 */
	private long m_itemId = Long.MIN_VALUE;
	private int m_count = 0;
	private int m_selected = -1;
	private int m_index = 0;
		
	private int m_scrollBarGravity = Gravity.BOTTOM;
	/**
	 * Added to each page step; a negative value makes pages overlap by narrowing each child (see
	 * onMeasure).
	 */
	private int m_spacing = 0;
	
	private EdgeEffectCompat m_edge = null;
	
	private boolean m_interceptKeyEvent = true;
	private boolean m_interceptTouchEvent = true;
	private OnTouchListener m_touch;
	private Recycler m_recycler = null;

	public static interface OnScrollChangedListener {
		public void onScrollChanged(int sel, float offset);
	}
	
	public static interface OnViewChangeListener {
	    public void onViewChanged(int sel);
	}
	
	public ViewSlider(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusableInTouchMode(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setClipToPadding(false);
		
		ViewConfiguration vc = ViewConfiguration.get(context);
		SNAP_VELOCITY = vc.getScaledMinimumFlingVelocity();
		SLOP = vc.getScaledTouchSlop();
		
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewSlider, defStyle, 0);
		m_scrollBarGravity = a.getInt(R.styleable.ViewSlider_scrollBarGravity, Gravity.BOTTOM);
		m_spacing = a.getDimensionPixelOffset(R.styleable.ViewSlider_android_spacing, 0);
		a.recycle();
		
		m_scroller = new Scroller(context);
		m_edge = new EdgeEffectCompat(context);
	}
	
	public ViewSlider(Context context) {
		this(context, null);
	}
	
	public ViewSlider(Context context, AttributeSet attrs) {
	    this(context, attrs, R.attr.viewSliderStyle);
	}
	
	/**
	 * Removes all children, then for a non-null adapter runs the observer once directly to build
	 * the views around position, which the observer clamps to the adapter's range. m_itemId is
	 * reset first so the observer uses position instead of searching for the old adapter's item
	 * id.
	 */
	public void setAdapter(ArrayAdapter adapter, int position) {
		if (m_adapter != null) {
            m_adapter.unregisterDataSetObserver(m_observer);
		    m_observer = null;
		}

		m_adapter = adapter;
		m_recycler = null;
		
		removeAllViews();
		
		m_itemId = Long.MIN_VALUE;
		m_count = 0;
		
		if (adapter == null) {
		    m_selected = -1;
	        m_index = 0;
		} else {
		    m_recycler = new Recycler(adapter);
	        m_selected = position;
	        // The current page is child 1 whenever a previous item exists to sit at child 0.
	        m_index = position > 0 ? 1 : 0;
	        
	        m_observer = new ViewSliderObserver();
	        m_adapter.registerDataSetObserver(m_observer);
	        
	        m_observer.onChanged();
		    
	        notifyViewChanged();
		}
	}
	
	public ArrayAdapter getAdapter() {
		return m_adapter;
	}
	
	public void setSpacing(int px) {	
		m_spacing = px;
	}

	public int getSpacing() {
		return m_spacing;
	}
	
	/**
	 * With an adapter, records the target item's id so the observer rebuilds the window around it;
	 * without one, position is used directly as the child index. Neither path animates.
	 */
	public void setCurrentView(int position) {
		if (m_adapter != null) {		    
		    m_selected = position;		    
	        m_index = position > 0 ? 1 : 0;
	        
	        m_itemId = m_adapter.getItemId(position);
	        
	        m_observer.onChanged();
	        
	        notifyViewChanged();
		} else {        
	        m_index = position;

			updateVisibility(true);
			notifyViewChanged();
		}
	}
	
	/**
	 * animateSnap fails when the target child is not attached, and with an adapter only the
	 * neighbours are, so e.g. moving from position 2 to 5 falls back to an unanimated jump.
	 */
	public void setCurrentView(int position, boolean animate) {
		if (!animate || !animateSnap(position - getCurrentViewIndex()))
			setCurrentView(position);
	}
	
	/**
	 * Each adapter-mode getter first re-syncs if the adapter count changed without a notification.
	 */
	public View getCurrentView() {
	    if (m_adapter != null) checkDataSetChanged();
        return getChildAt(m_index);
	}
	
	public int getCurrentViewIndex() {
	    if (m_adapter != null) checkDataSetChanged();
		return m_adapter != null ? m_selected : m_index;
	}
	
	public View getViewAt(int position) {
	    if (m_adapter != null) checkDataSetChanged();	    
		// With an adapter, positions more than one away from the current one map outside the
		// attached children, so getChildAt returns null.
		return getChildAt(m_index + (position - getCurrentViewIndex()));
	}
	
	public int getViewCount() {
	    if (m_adapter != null) checkDataSetChanged();	    
	    return m_adapter != null ? m_count : getChildCount();
	}
	
	/**
	 * One page step, e.g. width 480 and spacing 20 give 500.
	 */
	private int getViewWidth() {
		return getWidth() + m_spacing;
	}

	public void setScrollBarGravity(int gravity) {
		m_scrollBarGravity = gravity;
	}
	
	public int getScrollBarGravity() {
		return m_scrollBarGravity;
	}

	private float getScrollRange() {
		return Math.max(getViewCount()-1, 0) * getViewWidth();
	}
	
	/**
	 * Whole pages before the current one plus the drag offset, e.g. page 2, step 500, dragged 100
	 * px toward the next page gives 1100.
	 */
	private float getScrollOffset() {
		return Math.max(getCurrentViewIndex(), 0) * getViewWidth() + (int)(m_x0 - m_x);
	}
	
	@Override
	protected int computeHorizontalScrollRange() {
		return (int)getScrollRange() + getWidth();
	}
	
	@Override
	protected int computeHorizontalScrollExtent() {
		return getWidth();
	}
	
	@Override
	protected int computeHorizontalScrollOffset() {
		// Clamped so overscroll past the first or last page does not push the scroll bar beyond
		// its ends.
		return (int)Math.min(Math.max(0, getScrollOffset()), getScrollRange());
	}
	
	@Override
	public void getFocusedRect(Rect r) {
		// Reports the current page's focused rect in this view's coordinates, so focus search
		// starts from the visible page.
		View v = getCurrentView();
		if (v != null) {
			v.getFocusedRect(r);
			offsetDescendantRectToMyCoords(v, r);
		} else {
		    super.getFocusedRect(r);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {		
		// With negative spacing each child gets a right margin of -spacing, so it is narrower than
		// this view and the next page's left edge shows in the remaining strip. E.g. width 480,
		// spacing -40: children are 440 wide and the next one starts at 440.
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View c = getChildAt(i);
			LayoutParams lp = (LayoutParams)c.getLayoutParams();
			lp.setMargins(0, 0, Math.max(-m_spacing, 0), 0);
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setInterceptKeyEvent(boolean intercept) {
		m_interceptKeyEvent = intercept;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (!m_interceptKeyEvent)
			return super.dispatchKeyEvent(event);
		
		// let the current view handle the key first
		if (!m_interceptTouchEvent && event.getAction() == KeyEvent.ACTION_DOWN) {
			View v = getCurrentView();
			if (v != null && v.dispatchKeyEvent(event))
				return true;
		}
		
		// Left/right D-pad events are consumed on both down and up, but only the down snaps one
		// page; a snap past either end does nothing.
		boolean handled = true;
		switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					animateSnap(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1);
				}
				break;
				
			default:
				handled = super.dispatchKeyEvent(event);
				break;
		}
		
		return handled;
	}

	
	public void setInterceptTouchEvent(boolean intercept) {
		m_interceptTouchEvent = intercept;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The listener from setOnTouchListener is kept here and consulted before any dispatch;
		// returning true consumes the event.
		if (m_touch != null && isEnabled() && m_touch.onTouch(this, event))
			return true;
		
		// intercept the move action and redirect it to the current view only
		if (!m_interceptTouchEvent && event.getAction() == MotionEvent.ACTION_MOVE) {
			View v = getCurrentView();
			if (v != null && dispatchTransformedTouchEvent(event, v))
				return true;
		}
		
		return super.dispatchTouchEvent(event);
	}
	
	private boolean dispatchTransformedTouchEvent(MotionEvent event, View view) {
		// Shifts the event into the child's coordinates, then shifts it back because the same
		// event object continues to super.dispatchTouchEvent if the child does not handle it.
		float dx = -view.getLeft(), dy = -view.getTop();
		event.offsetLocation(dx, dy);
		boolean handled = view.dispatchTouchEvent(event);
		event.offsetLocation(-dx, -dy);
		return handled;
	}
	
	@Override
	public void setOnTouchListener(OnTouchListener onTouchListener) {
		m_touch = onTouchListener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Every event passes through onTouchEvent so drag detection runs while children still
		// receive the gesture; once a drag starts, the gesture is taken from the children and
		// ancestors are told not to intercept.
		onTouchEvent(event);
		if (m_drag) getParent().requestDisallowInterceptTouchEvent(true);
		return m_drag;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		
		if (m_tracker == null)
			m_tracker = VelocityTracker.obtain();
        m_tracker.addMovement(event);
        
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touching down stops a settle animation; since m_x and m_x0 are then set equal, the
			// leftover offset is dropped and the content lands on the page the snap already chose,
			// while m_notify stays set so the next draw still updates the views.
			if (!m_scroller.isFinished())
				m_scroller.abortAnimation();
			
			m_x = x;
			m_x0 = x;
			m_y = y;
			m_y0 = y;
			m_drag = false;
			invalidate();
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (m_drag) {
				// Pixels per second, the same units as the scaled fling velocity.
				m_tracker.computeCurrentVelocity(1000);
                float velocityX = m_tracker.getXVelocity();
				float distanceX = x - m_x0;
				
				// A fast fling decides by its sign (leftward goes to the next page); otherwise a
				// drag beyond half the width does. A snap at either end fails and the content
				// springs back.
				if (Math.abs(velocityX) > SNAP_VELOCITY)
				{
					if (velocityX < 0)
						snapToNext(1);
					else
						snapToPrev(1);
				}
				else if (Math.abs(distanceX) > (getWidth() / 2))
				{
					if (distanceX < 0)
						snapToNext(1);
					else
						snapToPrev(1);
				}
				
				// Animates m_x from the finger to m_x0; the next line rounds m_x0 to the
				// scroller's integer end point so m_x equals it exactly at the end. E.g. step 500,
				// started at 300, released at 0: the snap moves m_x0 to -200, both positions draw
				// child 2 at 200, and the scroll runs 0 to -200.
				m_scroller.startScroll((int)m_x, 0, (int)(m_x0 - m_x), 0, DRAG_DURATION);
				m_x0 = (int)m_x + (int)(m_x0 - m_x);
				
				if (m_edge != null)
					m_edge.onRelease();
			} else if (event.getAction() != MotionEvent.ACTION_CANCEL) {
				// A gesture that never became a drag counts as a click on this view.
				performClick();
			}

			m_drag = false;
            invalidate();

            m_tracker.recycle();
            m_tracker = null;
            break;
			
		case MotionEvent.ACTION_MOVE:
			if (!m_drag) {
				float dx = x - m_x0;
				float dy = y - m_y0;
				// A drag starts only for clearly horizontal motion; the origin is then reset to
				// the current point so the content does not jump by the slop distance.
				if (Math.abs(dx) > SLOP && Math.abs(dy) < SLOP) {
					// show all views while dragging
					updateVisibility(false);
					
					m_x = x;
					m_x0 = x;
					m_y = y;
					m_y0 = y;	
					notifyScrollChanged();
					m_drag = true;
					invalidate();
				}
			} else {
				if (m_edge != null) {
					// The edge glow is pulled by the fraction of a page moved since the previous
					// event.
					float offset = (x - m_x) / getViewWidth();
					m_edge.onPull(offset);
				}

				m_x = x;
				m_y = y;
				notifyScrollChanged();
				invalidate();
			}
			break;
		}
		
		return true;
	}

	/**
	 * Zeroes the offset, then snaps, which moves m_x0 by delta page steps, and animates m_x to it.
	 * E.g. delta 1 with step 500: m_x0 becomes -500, so the old page is drawn in place first and
	 * the scroll from 0 to -500 slides the next page in. Returns false for delta 0 or a missing
	 * target child.
	 */
	private boolean animateSnap(int delta) {
		boolean snapped = false;
		if (!m_scroller.isFinished())
			m_scroller.abortAnimation();
		
		updateVisibility(false);
		m_x = 0;
		m_x0 = 0;
		m_y = 0;
		m_y0 = 0;
		
		if (delta != 0 && (delta < 0 ? snapToPrev(-delta) : snapToNext(delta))) {
			m_scroller.startScroll((int)m_x, 0, (int)(m_x0 - m_x), 0, SNAP_DURATION);
			m_x0 = (int)m_x + (int)(m_x0 - m_x);
			invalidate();
			snapped = true;
		}
		
		return snapped;
	}
	
	/**
	 * Moves m_x0 back by the same distance the page index moved forward, so nothing shifts on
	 * screen until the offset is animated away.
	 */
	private boolean snapToNext(int delta) {
		if (m_index + delta <= getChildCount() - 1)
        {
            if (m_adapter != null)
                m_selected += delta;
            
            m_index += delta;
            m_x0 -= getViewWidth() * delta;
            m_notify = true;
    		return true;
        }
		else return false;
	}
	
	private boolean snapToPrev(int delta) {
		if (m_index - delta >= 0)
        {
            if (m_adapter != null)
                m_selected -= delta;
            
            m_index -= delta;
            m_x0 += getViewWidth() * delta;
            m_notify = true;
            return true;
        }
		else return false;
	}

	
	private void recycleViewAt(int index) {
		View view = getChildAt(index);
		m_recycler.recycle(view);
		removeViewAt(index);
	}
	
	private void recycleAllViews() {
		while (getChildCount() > 0)
			recycleViewAt(0);
	}
	
	/**
	 * A given view is kept only if the recycler validates it for the position, otherwise one is
	 * taken from the recycler; the adapter then binds or replaces it, and a view returned
	 * unchanged is invalidated so it redraws its new content.
	 */
	private View obtainView(int position, View view) {
		if (view != null)
			view = m_recycler.validate(view, position);
        if (view == null)
        	view = m_recycler.obtain(position);
        
        View child = m_adapter.getView(position, view, this);
        if (child == view)
        	child.invalidate();
        
        return child;
	}

	
	/**
	 * Runs after a snap settles. With an adapter the children were prev, current, next: moving
	 * back (m_index 0) drops the old next and adds a new previous at the front; moving forward
	 * drops the old previous when three children exist and appends a new next. m_index and
	 * m_itemId are then recomputed for the new selection.
	 */
	private void updateViews() {
		boolean focused = hasFocus();
		
		if (m_adapter != null) {
			// check if data set has changed since last notification
			if (checkDataSetChanged())
				return;
			
			if (m_index == 0) {
				// recycle next view							
				if (getChildCount() > 2)
					recycleViewAt(2);
				
				// add prev view
				if (m_selected > 0) {
					View view = obtainView(m_selected - 1, null);
					addView(view, 0);
				}
			} else {
				// recycle prev view
				if (getChildCount() > 2)
					recycleViewAt(0);
				
				// add next view
				if (m_selected < (m_count - 1)) {
					View view = obtainView(m_selected + 1, null);
					addView(view);
				}
			}

			m_index = m_selected > 0 ? 1 : 0;
            m_itemId = m_selected != -1 ? m_adapter.getItemId(m_selected) : Long.MIN_VALUE;
		}
		
		// Focus follows the new current page if this view held focus.
		if (focused) {
			View v = getCurrentView();
			if (v != null)
				v.requestFocus();
		}
		
		updateVisibility(true);
	}
	
	/**
	 * With hiddenOnly, only the current child stays visible, plus the next one when spacing is
	 * negative because its edge shows beside the current page; otherwise all children are shown,
	 * as during a drag or snap.
	 */
	private void updateVisibility(boolean hiddenOnly) {
		int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);						
			child.setVisibility(hiddenOnly && (i != m_index && (i != (m_index + 1) || m_spacing >= 0)) ? View.INVISIBLE : View.VISIBLE);
		}
	}

    /**
     * Child i is placed at paddingLeft + (i - m_index) * step - (m_x0 - m_x), so at rest the
     * current child sits at the left padding.
     */
    @Override
    public void dispatchDraw(Canvas canvas) {
    	boolean invalidate = false;
    	if (!m_scroller.isFinished()) {
    		m_scroller.computeScrollOffset();
    		
    		m_x = m_scroller.getCurrX();
    		notifyScrollChanged();
    		invalidate = true;
    	} else if (m_notify) {
    		updateViews();
    		postNotifyViewChanged();
    		m_notify = false;
    		invalidate = true;
    	}
    	
    	int offsetX = getPaddingLeft() - m_index * getViewWidth();
    	float scrollOffset = getScrollOffset();
    	float scrollRange = getScrollRange();
    	boolean overScrolled = scrollOffset < 0 || scrollOffset > scrollRange;
    	// During overscroll with an edge effect the offset is not applied, so the content stays
    	// pinned and only the glow reacts.
    	if (m_edge == null || !overScrolled)
    		offsetX -= (int)(m_x0 - m_x);
    	int childCount = getChildCount();
    	for (int i = 0; i < childCount; i++) {
    		View child = getChildAt(i);
	    	// Shifting by the difference from the current left places each child without a layout
	    	// pass.
	    	child.offsetLeftAndRight(offsetX - child.getLeft());
	    	offsetX += getViewWidth();
    	}
    	
    	super.dispatchDraw(canvas);
		
    	if (m_edge != null && overScrolled) {
			invalidate |= onDrawEdgeEffect(canvas, scrollOffset < 0);
    	}
		
    	if (m_x != m_x0)
    		awakenScrollBars();
    	
		if (isHorizontalScrollBarEnabled()) {
	    	onDrawScrollBars(canvas, m_scrollBarGravity);
		}

		// Another frame is requested while the scroller, a pending update or the edge glow still
		// animates.
		if (invalidate) {
	    	ViewCompat.postInvalidateOnAnimation(this);
		}
	}
    
    /**
     * Rotates the canvas so the glow, drawn along its top edge, lies along the left or right edge;
     * its size is height by width for that rotated frame. Returns true while the glow needs more
     * frames.
     */
    private boolean onDrawEdgeEffect(Canvas canvas, boolean left) {
    	boolean invalidate = false;
		if (!m_edge.isFinished()) {
			canvas.save();
			int w = getWidth(), h = getHeight();
			if (left) {
				canvas.rotate(270);
				canvas.translate(-h, 0);
			} else {
				canvas.rotate(90);
				canvas.translate(0, -w);
			}
			
			m_edge.setSize(h, w);
			invalidate = m_edge.draw(canvas);
			canvas.restore();
		}
		
		return invalidate;
    }
    
    /**
     * The scroll bar draws at the bottom by default; for TOP the canvas moves up by the height
     * less the bar height.
     */
    private void onDrawScrollBars(Canvas canvas, int gravity) {
    	canvas.save();

    	// translate canvas depending on scroll bar gravity
    	if (gravity == Gravity.TOP)
    		canvas.translate(0, -getHeight() + getHorizontalScrollbarHeight());
    	
    	onDrawScrollBars(canvas);
    	
    	canvas.restore();
    }
    
    /**
     * Only a count change is detected; returning true tells callers the children were rebuilt, so
     * work based on the old children is skipped.
     */
    private boolean checkDataSetChanged() {
        // check if data set has changed since last notification
        if (m_count != m_adapter.getCount()) {

            Log.w("The content of the adapter has changed but ViewSlider did not receive a notification");
            
            m_observer.onChanged();
            return true;
        }
        
        return false;
    }
    
    /**
     * Hands each child to the adapter but leaves them attached.
     */
    public void recycle() {
    	if (m_adapter != null) {
	    	int childCount = getChildCount();
	    	for (int i = 0; i < childCount; i++) {
	    		View child = getChildAt(i);		    		
	    		m_adapter.recycleView(child);
	    	}
    	}
    }
    
	public void setTabs(SliderTabStrip tabs) {
		m_tabs = tabs.attach();
	}
	
	private void updateTabs(float offset) {
		if (m_tabs != null) {
			m_tabs.scrollToChild(getCurrentViewIndex(), offset);
		}
	}
	
	public void setOnScrollChangedListener(OnScrollChangedListener l) {
		m_scrollListener = l;
	}
	
	/**
	 * E.g. 100 px of drag with a 500 px step gives 0.2 toward the next page, negative toward the
	 * previous; it stays 0 while the width is 0.
	 */
	private void notifyScrollChanged() {
		float offset = 0;
		if (getWidth() != 0) offset = (m_x0 - m_x) / getViewWidth();
		
		updateTabs(offset);
		
		if (m_scrollListener != null)
			m_scrollListener.onScrollChanged(getCurrentViewIndex(), offset);
	}
	
	
	public void setOnViewChangeListener(OnViewChangeListener l) {
		m_listener = l;
	}
	
	public void notifyViewChanged() {
		if (m_listener != null)
			m_listener.onViewChanged(getCurrentViewIndex());
        
        notifyScrollChanged();
	}
	
	/**
	 * Posted so listeners run after the draw pass that finished the snap; any exception they throw
	 * is logged rather than escaping the posted message.
	 */
	private void postNotifyViewChanged() {
		post(new Runnable() {
			@Override
			public void run() {
				try {
					notifyViewChanged();
				} catch (Throwable e) {
					Log.w("View change notification failed", e);
				}
			}
		});
	}
	
    /**
     * Finds the selected item again by id, clamps the selection to the new count, and reuses,
     * replaces or recycles children so they become the previous, current and next items.
     */
    private class ViewSliderObserver extends DataSetObserver {
        @Override
        public void onChanged() {            
            m_count = m_adapter.getCount();
            if (m_itemId != Long.MIN_VALUE) {
                int selected = m_adapter.getPosition(m_itemId);
                if (selected != -1)
                    m_selected = selected;
            }

            int index = m_index;
            // E.g. with count 0 the clamp gives min(0, -1) = -1, so nothing is selected.
            m_selected = Math.min(Math.max(m_selected, 0), m_count - 1);
            m_index = m_selected > 0 ? 1 : 0;
            m_itemId = m_selected != -1 ? m_adapter.getItemId(m_selected) : Long.MIN_VALUE;
            
            if (m_count == 0) {
                recycleAllViews();
            } else {
                boolean focused = hasFocus();

                // reuse existing views if possible
                int childCount = 3;
                if (m_selected == 0)
                    childCount--;
                if (m_selected == m_count - 1)
                    childCount--;
                
                // index is 1 when a previous item now exists but did not before, so old child i -
                // 1 is offered for slot i; otherwise 0.
                index = Math.max(m_index - index, 0);
                
                int i;
                for (i = 0; i < childCount; i++) {
                    View convertView = getChildAt(i - index);
                    View view = obtainView(m_selected - m_index + i, convertView);
                    
                    // When no old view was offered, inserting the new one shifts the old children
                    // right by one, which is why index drops to 0.
                    if (view != convertView) {
                        if (convertView != null)
                            removeView(convertView);
                        else
                            index = 0;
                        
                        addView(view, i);
                    }
                }
                
                // recycle remaining views if necessary          
                int count = getChildCount();
                // Extra children past the new window are recycled one at a time from the first
                // slot beyond it.
                for (i = childCount; i < count; i++)
                    recycleViewAt(childCount);
                
                if (focused) {            
                    View v = getCurrentView();
                    if (v != null)
                        v.requestFocus();
                }
                
                updateVisibility(true);
            }
        }
    }
    
    /**
     * m_observer is set only while an adapter is attached.
     */
    private DataSetObserver m_observer;
    private OnViewChangeListener m_listener;
    private OnScrollChangedListener m_scrollListener;
    private SliderTabStrip m_tabs;
}
