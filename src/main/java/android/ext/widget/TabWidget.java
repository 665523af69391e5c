/*
 * A strip of inflated tab views that tracks one selected index and keeps tab focus, clicks and
 * selection in step. Tabs are added by inflating a layout and filling in its label and icon. Each
 * tab reports focus and clicks back to this widget, and both go to setCurrentTab. setCurrentTab
 * moves the selected state between child views, then tells the change listener and the attached
 * TabContent.
 */
package android.ext.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvarex.appygamer.R;

public class TabWidget extends LinearLayout implements View.OnFocusChangeListener, View.OnClickListener {

	public static interface OnTabChangeListener {
		public void onTabChanged(int index);
	}

	private LayoutInflater m_inflater;
	private TabContent m_content;
	private OnTabChangeListener m_listener;

	/**
	 * -1 means no tab is selected yet; getCurrentTab returns it until setCurrentTab is first
	 * called.
	 */
	private int m_selected = -1;

	public TabWidget(Context context) {
		this(context, null);
	}

	public TabWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The widget itself is focusable so that onFocusChange can hand focus on to the selected
		// tab.
		setFocusable(true);
		setOnFocusChangeListener(this);
	}

	public void setup(TabContent content) {
		m_content = content;
		// Gives the content a reference back to this widget.
		m_content.setup(this);
	}

	public void addTab(int viewId, int labelId, int iconId) {
		Drawable drawable = null;
		// A resource id of 0 means no label or no icon.
		String label = labelId != 0 ? getResources().getString(labelId) : null;
		if(iconId != 0) drawable = getResources().getDrawable(iconId);
		addTab(viewId, label, drawable);
	}

	public void addTab(int viewId, String label, Drawable drawable) {
		// The tab is inflated with this widget as parent for its layout params but not attached,
		// so addView below adds it only once.
		View tab = m_inflater.inflate(viewId, this, false);
		tab.setFocusable(true);
		tab.setOnFocusChangeListener(this);
		tab.setClickable(true);
		tab.setOnClickListener(this);
		if(label != null) {
			// The tab layout needs a view with id label when a label is given, and one with id
			// icon when a drawable is given.
			TextView _label = (TextView)tab.findViewById(R.id.label);
			_label.setText(label);
		}
		if(drawable != null) {
			ImageView _icon = (ImageView)tab.findViewById(R.id.icon);
			_icon.setImageDrawable(drawable);
		}
		addView(tab);
	}

	public int getTabCount() {
		return getChildCount();
	}

	public void setCurrentTab(int index) {
		// Reselecting the current index does nothing and notifies no one.
		if(m_selected != index) {
			if(index < 0 || index >= getTabCount()) {
				throw new IllegalArgumentException();
			}

			if(m_selected != -1) getChildAt(m_selected).setSelected(false);
			m_selected = index;
			getChildAt(m_selected).setSelected(true);

			// The listener hears of the change before the content is switched.
			if(m_listener != null) m_listener.onTabChanged(index); 
			if(m_content != null) m_content.setCurrentTab(index);
		}
	}

	public int getCurrentTab() {
		return m_selected;
	}

	@Override
	public void onFocusChange(View view, boolean focused) {
		// Focus that arrives on the strip is passed to the selected tab; with no tab selected, it
		// stays on the strip.
		if(view == this) {
			if(focused && m_selected != -1) {
				getChildAt(m_selected).requestFocus();
			}
		} else if(focused) {
			// A tab gaining focus becomes the selected tab.
			setCurrentTab(indexOfChild(view));
		}
	}

	@Override
	public void onClick(View view) {
		// Each tab registers this widget as its click listener, so the clicked tab's child index
		// selects it.
		setCurrentTab(indexOfChild(view));
	}

	public void setOnTabChangeListener(OnTabChangeListener listener) {
		m_listener = listener;
	}
}
