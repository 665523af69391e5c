/*
 * Shows a list of items in a PopupWindow anchored to a view, styled from the popupMenuStyle theme
 * attribute. The constructor reads backgrounds, divider, animation, gravity and offsets, and
 * derives a size cap from the screen and the anchor's position. setItems or setAdapter then builds
 * the ListView and records the click listener. show measures that list, sizes the window to fit
 * within the cap and places it relative to the anchor. An item click or the MENU key calls
 * dismiss, which drops the window so the next show builds a new one.
 */
package android.ext.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solvarex.appygamer.R;

import java.util.ArrayList;

public class PopupMenu {
	public static interface OnClickListener {
		public void onClick(int position);
	}
	
	private Context m_context;
	private View m_anchor;
	private ListView m_list;
	private PopupWindow m_popup;
	private OnClickListener m_listener;

	/**
	 * -1 is kept when the style gives no animation, and is passed unchanged to setAnimationStyle
	 * in show.
	 */
	private int m_animationStyle = -1;
	private Drawable m_popupBackground;
	private Drawable m_listSelector;
	private Drawable m_listDivider;
	private int m_gravity;
	private int m_xoff;
	private int m_yoff;

	/**
	 * Upper bounds for the popup size, fixed in the constructor from the display and the anchor's
	 * position at that moment.
	 */
	private int m_maxWidth;
	private int m_maxHeight;

	public PopupMenu(Context context, View anchor) {
		m_context = context;
		m_anchor = anchor;
		// Attribute indexes are matched against the R.styleable.PopupMenu_* constants. Attributes
		// missing from the style never reach the switch, so m_gravity stays 0 and the getInt
		// default applies only to a present but unreadable value.
		TypedArray a = context.obtainStyledAttributes(null, R.styleable.PopupMenu, R.attr.popupMenuStyle, 0);
		int cnt = a.getIndexCount();
		for(int i = 0; i < cnt; i++) {
			int id = a.getIndex(i);
			switch(id) {
			case R.styleable.PopupMenu_android_popupBackground:
				m_popupBackground = a.getDrawable(id);
				break;
			case R.styleable.PopupMenu_android_dropDownSelector:
				m_listSelector = a.getDrawable(id);
				break;
			case R.styleable.PopupMenu_android_divider:
				m_listDivider = a.getDrawable(id);
				break;
			case R.styleable.PopupMenu_android_windowAnimationStyle:
				m_animationStyle = a.getResourceId(id, -1);
				break;
			case R.styleable.PopupMenu_android_gravity:
				m_gravity = a.getInt(id, Gravity.LEFT | Gravity.BOTTOM);
				break;
			case R.styleable.PopupMenu_android_dropDownHorizontalOffset:
				m_xoff = a.getDimensionPixelOffset(id, 0);
				break;
			case R.styleable.PopupMenu_android_dropDownVerticalOffset:
				m_yoff = a.getDimensionPixelOffset(id, 0);
				break;
			}
		}
		a.recycle();
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// The width cap is 320 dp or half the screen width, whichever is larger: at density 1.5 on
		// a 1080-pixel-wide screen, 480 against 540 gives 540.
		int maxw = (int)(320 * dm.density);
		// The height starts from the screen height less 25 dp, e.g. 800 - 50 = 750 at density 2.
		int maxh = dm.heightPixels - (int)(25 * dm.density);
		if((m_gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
			// Subtracting maxh - top leaves maxh equal to the anchor's top, e.g. 300 for an anchor
			// whose top is at 300.
			maxh -= maxh - m_anchor.getTop();
		}
		if((m_gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
			// For BOTTOM gravity the anchor's bottom is taken off: 750 - 100 = 650 for an anchor
			// ending at 100.
			maxh -= m_anchor.getBottom();
		}
		m_maxWidth = Math.max(dm.widthPixels / 2, maxw);
		m_maxHeight = maxh;
	}

	public void setItems(ArrayList<CharSequence> items, OnClickListener listener) {
		setAdapter(new ArrayAdapter<CharSequence>(m_context, android.R.layout.select_dialog_item, items) {
			@Override
			protected void populateView(int position, View view, CharSequence item) {
				((TextView)view).setText(item);
			}
		}, listener);
	}

	public void setAdapter(ListAdapter adapter, OnClickListener listener) {
		// A new ListView replaces any earlier one, and it consumes the MENU key press to close the
		// popup instead of passing it on.
		m_list = new ListView(m_context) {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if(event.getAction() == KeyEvent.ACTION_DOWN) {
					switch(event.getKeyCode()) {
					case KeyEvent.KEYCODE_MENU:
						PopupMenu.this.dismiss();
						return true;
					}
				}
				return super.dispatchKeyEvent(event);
			}
		};
		m_list.setAdapter(adapter);
		m_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// m_listener is read at click time, so assigning it below, after this listener is
				// set, still takes effect.
				if(m_listener != null) m_listener.onClick(position);
				PopupMenu.this.dismiss();
			}
		});
		m_listener = listener;
	}

	// Measures every item to get the content size, including dividers and background padding
	private int[] measure(ListView list, int widthSpec, int heightSpec) {
		int width = 0;
		int height = 0;
		ListAdapter adapter = list.getAdapter();
		// One scrap view per view type is handed back to getView, so adapters that reuse
		// convertView inflate at most one view of each type.
		View[] recycled = new View[adapter.getViewTypeCount()];
		int cnt = adapter.getCount();
		for(int i = 0; i < cnt; i++) {
			int type = adapter.getItemViewType(i);
			View view = adapter.getView(i, recycled[type], list);
			recycled[type] = view;
			ViewGroup.LayoutParams lp = view.getLayoutParams();
			view.measure(widthSpec, heightSpec);
			width = Math.max(width, view.getMeasuredWidth());
			// A fixed layout height wins over the measured one; negative values are MATCH_PARENT
			// or WRAP_CONTENT, so the measured height is used for them.
			height += lp.height < 0 ? view.getMeasuredHeight() : lp.height;
		}
		int divh = list.getDividerHeight();
		// One divider goes between each pair of items: 5 items with 2-pixel dividers add 8.
		height += (adapter.getCount() - 1) * divh;
		if(m_popupBackground != null) {
			Rect padding = new Rect();
			m_popupBackground.getPadding(padding);
			width += padding.left + padding.right;
			height += padding.top + padding.bottom;
		}
		return new int[] {
			width,
			height
		};
	}

	public void show() {
		// Calling show while the popup is visible does nothing.
		if(!isShowing()) {
			m_popup = new PopupWindow(m_context);
			m_popup.setBackgroundDrawable(m_popupBackground);
			m_popup.setAnimationStyle(m_animationStyle);
			if(m_list != null) {
				m_list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				m_list.setBackgroundColor(Color.TRANSPARENT);
				m_list.setCacheColorHint(Color.TRANSPARENT);
				m_list.setSelector(m_listSelector);
				m_list.setDivider(m_listDivider);
				// Items are measured without limits, so the size reflects their natural content
				// before the caps are applied.
				int spec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
				int[] size = measure(m_list, spec, spec);
				m_popup.setContentView(m_list);
				// Width and height are clipped to the caps, so a list taller than m_maxHeight
				// scrolls inside the window.
				m_popup.setWidth(Math.min(size[0], m_maxWidth));
				m_popup.setHeight(Math.min(size[1], m_maxHeight));
				// A focusable popup receives key events, which is how the list sees MENU.
				m_popup.setFocusable(true);
			}
			int xoff = 0;
			int yoff = 0;
			// This relies on the width set above. RIGHT gravity lines up the popup's right edge
			// with the anchor's: an anchor 200 wide and a popup 300 wide give xoff -100.
			if((m_gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) xoff = m_anchor.getWidth() - m_popup.getWidth();
			// showAsDropDown places the popup below the anchor. TOP gravity shifts it up by the
			// anchor and popup heights.
			if((m_gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) yoff = -m_anchor.getHeight() - m_popup.getHeight();
			// The style offsets are added on top of the gravity-based shift.
			m_popup.showAsDropDown(m_anchor, m_xoff + xoff, m_yoff + yoff);
		}
	}

	public boolean isShowing() {
		return m_popup != null ? m_popup.isShowing() : false;
	}

	public void dismiss() {
		// Clearing m_popup makes isShowing false and lets show build a new window.
		if(m_popup != null) {
			m_popup.dismiss();
			m_popup = null;
		}
	}
}
