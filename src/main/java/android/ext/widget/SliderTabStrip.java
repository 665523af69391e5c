package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs with an underline that follows the pages of a ViewSlider (see
 * ViewSlider.setTabs). Tabs share the width, or keep their own width and scroll when scrollable.
 */
public class SliderTabStrip extends HorizontalScrollView implements View.OnClickListener {

	public static interface OnTabChangeListener {
		public void onTabChanged(int index);
	}

	private final LinearLayout m_tabs;
	private final Paint m_paint = new Paint();
	private final int m_indicatorHeight;
	private boolean m_scrollable = false;
	private int m_selected = -1;
	private int m_position = 0;
	private float m_offset = 0;
	private boolean m_attached = false;
	private OnTabChangeListener m_listener;

	public SliderTabStrip(Context context) {
		this(context, null);
	}

	public SliderTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		m_tabs = new LinearLayout(context);
		addView(m_tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		m_indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
		m_paint.setColor(a.getColor(0, Color.WHITE));
		a.recycle();
	}

	public void setScrollable(boolean scrollable) {
		m_scrollable = scrollable;
		for (int i = 0, l = getTabCount(); i < l; i++)
			m_tabs.getChildAt(i).setLayoutParams(tabLayoutParams());
	}

	private LinearLayout.LayoutParams tabLayoutParams() {
		return m_scrollable ? new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
				: new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
	}

	public void addTextTab(CharSequence text) {
		TextView tab = new TextView(getContext());
		tab.setText(text);
		tab.setGravity(Gravity.CENTER);
		tab.setSingleLine();
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		tab.setPadding(padding, 0, padding, 0);
		addTab(tab);
	}

	public void addIconTab(Drawable icon) {
		ImageView tab = new ImageView(getContext());
		tab.setImageDrawable(icon);
		tab.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		addTab(tab);
	}

	private void addTab(View tab) {
		tab.setOnClickListener(this);
		tab.setAlpha(0.6f);
		m_tabs.addView(tab, tabLayoutParams());
	}

	public void removeAllTabs() {
		m_tabs.removeAllViews();
		m_selected = -1;
		m_position = 0;
		m_offset = 0;
	}

	public int getTabCount() {
		return m_tabs.getChildCount();
	}

	/**
	 * -1 until a tab is selected.
	 */
	public int getCurrentTab() {
		return m_selected;
	}

	/**
	 * Selecting the current tab again does nothing and fires no callback.
	 */
	public void setCurrentTab(int index) {
		if (index != m_selected && index >= 0 && index < getTabCount()) {
			if (m_selected != -1 && m_selected < getTabCount())
				m_tabs.getChildAt(m_selected).setAlpha(0.6f);
			m_selected = index;
			m_tabs.getChildAt(index).setAlpha(1f);
			// Once a slider drives the underline, it moves with the slider's pages instead.
			if (!m_attached)
				scrollToChild(index, 0);
			if (m_listener != null)
				m_listener.onTabChanged(index);
		}
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		m_listener = listener;
	}

	@Override
	public void onClick(View view) {
		setCurrentTab(m_tabs.indexOfChild(view));
	}

	/**
	 * Called by a ViewSlider taking this strip; the underline then follows its pages.
	 */
	SliderTabStrip attach() {
		m_attached = true;
		return this;
	}

	/**
	 * Moves the underline to the tab at index, offset by a fraction of a tab towards the next
	 * (positive) or previous (negative) one, and scrolls that place into the middle.
	 */
	void scrollToChild(int index, float offset) {
		m_position = index;
		m_offset = offset;
		if (m_scrollable && getTabCount() > 0) {
			float[] x = indicator();
			smoothScrollTo((int) ((x[0] + x[1] - getWidth()) / 2), 0);
		}
		invalidate();
	}

	private float[] indicator() {
		int last = getTabCount() - 1;
		float position = Math.max(0, Math.min(m_position + m_offset, last));
		int i = (int) position;
		float f = position - i;
		View tab = m_tabs.getChildAt(i);
		View next = m_tabs.getChildAt(Math.min(i + 1, last));
		return new float[] { tab.getLeft() + f * (next.getLeft() - tab.getLeft()),
				tab.getRight() + f * (next.getRight() - tab.getRight()) };
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getTabCount() > 0) {
			float[] x = indicator();
			canvas.drawRect(x[0], getHeight() - m_indicatorHeight, x[1], getHeight(), m_paint);
		}
	}
}
