/*
 * A generic list adapter base that reads display and account flags from the hosting activity and
 * keeps its items sorted by a comparator after each insertion. Each mutator turns automatic change
 * notification off, does its work and sorts, then sends a single notifyDataSetChanged only if
 * notification had been on, and restores the earlier flag. A refresh rereads the webview and image
 * preferences, shows or hides the empty view, and reruns the filter first when filtering is on. It
 * also caches child-view lookups in view tags, fetches comments for News items through the CMS
 * API, and maps widget click, update and delete callbacks onto typed hooks.
 */
package com.solvarex.appygamer.adapters;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.ext.graphics.drawable.CubicGradientDrawable;
import android.ext.net.HttpClient;
import android.ext.preference.Preferences;
import android.ext.widget.ArrayAdapter;
import android.ext.widget.GridView;
import android.ext.widget.Workspace;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public abstract class BaseAdapter<T>
	extends ArrayAdapter<T>
	implements GridView.OnItemDeletedListener, GridView.OnItemUpdatedListener, Workspace.OnItemDeletedListener, Workspace.OnItemUpdatedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		
	public static final Typeface Typeface_CONDENSED = Typeface.create("sans-serif-condensed", Typeface.NORMAL);
	public static final Typeface Typeface_CONDENSED_BOLD = Typeface.create("sans-serif-condensed", Typeface.BOLD);

	/**
	 * These two flags are rewritten by initConfig at construction and on every
	 * notifyDataSetChanged, so they follow preference changes while the adapter is alive.
	 */
	public        boolean WEBVIEW = false;
	public        boolean IMAGES  = false;
	
	private BaseActivity m_activity;
	private boolean m_landscape;
	private boolean m_large;
	private boolean m_tablet;
	private boolean m_black;
	private boolean m_premium;
	private boolean m_china;
    private boolean m_chinese;
    private boolean m_filter;
	private Comparator<T> m_comparator;
	private View m_emptyView;
	private int m_selectedPosition = 0;
	
	/**
	 * The activity flags are copied once here, so the getters below keep returning the
	 * construction-time values even if the activity's state changes later.
	 */
	public BaseAdapter(BaseActivity activity, int[] resources, ArrayList<T> flow, Comparator<T> comp) {
		super(activity, resources, flow);

		m_activity = activity;
		m_landscape = activity.isLandscape();
		m_large = activity.isLarge();
		m_tablet = activity.isTablet();
		m_black = activity.isBlack();
		m_premium = activity.isPremium();
		m_china = BaseActivity.isChina();
		m_chinese = BaseActivity.isChinese();
        m_filter = false;
		m_comparator = comp;
		
		initConfig();
	}

	public BaseAdapter(BaseActivity activity, int resource, ArrayList<T> flow, Comparator<T> comp) {
		this(activity, new int[] { resource }, flow, comp);
	}

	private void initConfig() {
		SharedPreferences prefs = Preferences.getSharedPreferences(getContext());
		WEBVIEW = prefs.getBoolean("webview", false);
		// Images are on unless data_control is set and HttpClient.is3G reports true; for example,
		// data_control true on a 3G link gives false, while data_control false always gives true.
		IMAGES  = !prefs.getBoolean("data_control", false) || !HttpClient.is3G(getContext());
	}

	public BaseActivity getActivity() {
		return m_activity;
	}
	
	public Resources getResources() {
		return m_activity.getResources();
	}
	
	public String getString(int id) {
		return m_activity.getString(id);
	}

	public boolean isLandscape() {
		return m_landscape;
	}
	
	public boolean isLarge() {
		return m_large;
	}
	
	public boolean isTablet() {
		return m_tablet;
	}
	
	public boolean isBlack() {
		return m_black;
	}
	
	public boolean isPremium() {
		return m_premium;
	}
	
	public boolean isChina() {
		return m_china;
	}
	
	// Insert
	
	public void addAll(Collection<T> c) {
		// Suspending notification makes the bulk add cost one sort and at most one refresh instead
		// of one per item; the value returned by setNotifyOnChange is the earlier flag, which is
		// restored at the end.
		boolean oldNotify = setNotifyOnChange(false);
		for (T item : c) {
			super.add(item);
		}
		sort();
		if (oldNotify) {
			notifyDataSetChanged();
		}
		setNotifyOnChange(oldNotify);
	}

	@Override
	public boolean add(T item) {
		boolean oldNotify = setNotifyOnChange(false);
		boolean insertion = super.add(item);
		sort();
		if (oldNotify) {
			notifyDataSetChanged();
		}
		setNotifyOnChange(oldNotify);
		return insertion;
	}
	
	public void insertAll(Collection<T> c, int index) {
		boolean oldNotify = setNotifyOnChange(false);
		for (T item : c) {
			// The index advances only after a successful insert, so the collection lands in its
			// own order starting at the given position; the sort that follows may still reorder it
			// when a comparator is set.
			if (super.insert(item, index)) {
				index++;
			}
		}
		sort();
		if (oldNotify) {
			notifyDataSetChanged();
		}
		setNotifyOnChange(oldNotify);
	}

	@Override
	public boolean insert(T item, int index) {
		boolean oldNotify = setNotifyOnChange(false);
		boolean insertion = super.insert(item, index);
		sort();
		if (oldNotify) {
			notifyDataSetChanged();
		}
		setNotifyOnChange(oldNotify);
		return insertion;
	}

	// Remove

	public void removeAll(Collection<T> c) {
		boolean oldNotify = setNotifyOnChange(false);
		for (T item : c) {
			super.remove(item);
		}
		if (oldNotify) {
			notifyDataSetChanged();
		}
		setNotifyOnChange(oldNotify);
	}

	@Override
	public boolean remove(T item) {
		// No sort follows a removal, because taking an item out does not change the order of the
		// items that remain.
		return super.remove(item);
	}

	@Override
	public void clear() {
		// The selection goes back to the first position so that it cannot point past the end of
		// the now-empty list.
		m_selectedPosition = 0;
		super.clear();
	}

    public void setFilter(boolean filter) {
        m_filter = filter;
    }
    
    public boolean isFiltered() {
        return m_filter;
    }
    
    /**
     * When filtering is on, the filter is rerun with notification off before observers are told,
     * so the filtered list is rebuilt first; the prefix passed is only a placeholder, and
     * FlowAdapter.performFiltering ignores it and checks only each item's visibility.
     */
    private void super_notifyDataSetChanged() {
        if (m_filter) {
            boolean previous = setNotifyOnChange(false);
            filter("dummy");
            setNotifyOnChange(previous);
        }
        super.notifyDataSetChanged();
    }
    
	// Sort

	public void setComparator(Comparator<T> comp) {
		m_comparator = comp;
	}

	public Comparator<T> getComparator() {
		return m_comparator;
	}

	/**
	 * When called from add or insert, notification is already off, so oldNotify is false here and
	 * the caller sends the single refresh; called on its own with notification on, it refreshes
	 * even if the comparator is null and nothing moved.
	 */
	public void sort() {
		boolean oldNotify = setNotifyOnChange(false);
		if (m_comparator != null) {
			super.sort(m_comparator);
		}
		if (oldNotify) {
			notifyDataSetChanged();
		}
		setNotifyOnChange(oldNotify);
	}

	@Override
	public void notifyDataSetChanged() {
		initConfig();

		if (m_emptyView != null) {
			// The empty view is visible only at a count of zero and gone otherwise, so it tracks
			// every refresh.
			m_emptyView.setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
		}
		super_notifyDataSetChanged();
	}
	
	// Selection
	
	public void setEmptyView(View view) {
		m_emptyView = view;
	}
	
	public View getEmptyView() {
		return m_emptyView;
	}
	
	public void setSelection(int index) {
		m_selectedPosition = index;
		// Changing the selection forces a full refresh so that bound views can redraw to match the
		// new selected position.
		notifyDataSetChanged();
	}
	
	public int getSelectedItemPosition() {
		return m_selectedPosition;
	}
	
	// Utils
	
	private final View NULL = new View(getContext());
	
	/**
	 * The first lookup for a given parent and id searches the hierarchy and stores the result in
	 * the parent's tag under that id, or stores the NULL sentinel when nothing was found, so
	 * "found nothing" differs from "never looked up" (tag null). Later calls return the cached
	 * value and turn the sentinel back into null. Because nothing here clears this cache, a view
	 * added later under the same id is not found through this method.
	 */
	public View findViewById(View parent, int id) {
		View v = (View) parent.getTag(id);
		if (v != null) {
			v = v != NULL ? v : null;
		}
		else {
			v = parent.findViewById(id);
			parent.setTag(id, v != null ? v : NULL);
		}
		return v;
	}
	
	void updateScrim(View parent) {
		View scrim = findViewById(parent, R.id.scrim);
		// The drawable is replaced only when it is not already a CubicGradientDrawable, so
		// rebinding a recycled view does not allocate a new gradient each time.
		if (scrim != null && !(scrim.getBackground() instanceof CubicGradientDrawable)) {
			scrim.setBackgroundDrawable(new CubicGradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP));
		}
	}
	
	// Comments
	
	public void updateComments() {
		// Batches every News item that has no comments loaded and may be commented into one
		// request; with pageView false, the callback calls the private super_notifyDataSetChanged,
		// which skips initConfig, the empty-view update and any subclass override of
		// notifyDataSetChanged.
		if (canComment()) {
			ArrayList<News> flow = new ArrayList<News>();
			// This unchecked cast holds only when T is News, as it is in the subclasses in this
			// document.
			ArrayList<News> items = (ArrayList<News>) (ArrayList) getAllItems();
			for (News news : items) {
				if (news != null && news.comments == null && canComment(news)) {
					flow.add(news);
				}
			}
			if (flow.size() > 0) {
				updateComments(flow, false);
			}
		}
	}

	/**
	 * Unlike the batch form, this fetches even when the item already has comments, and its
	 * callback runs the full notifyDataSetChanged, including subclass overrides.
	 */
	public void updateComments(News news) {
		if (canComment()) {
			ArrayList<News> flow = new ArrayList<News>();
			if (canComment(news)) {
				flow.add(news);
			}
			if (flow.size() > 0) {
				updateComments(flow, true);
			}
		}
	}

	private void updateComments(ArrayList<News> flow, final boolean pageView) {
		API.getComments(m_activity, flow, new Runnable() {

			@Override
			public void run() {
				if (pageView) {
					notifyDataSetChanged();
				}
				else {
					super_notifyDataSetChanged();
				}
			}

		});
	}

	public boolean canComment() {
		return m_activity.canComment();
	}

	public boolean canComment(News news) {
		return m_activity.canComment(news);
	}

	// Listener
	
	protected void onItemClick(int type, View view, T item) {
	}
	
	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id) {
		onItemClick(getItemViewType(position), view, getItem(position));
	}
	
	/**
	 * Returning false by default leaves the long click unconsumed.
	 */
	protected boolean onItemLongClick(int type, View view, T item) {
		return false;
	}
	
	@Override
	public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		return onItemLongClick(getItemViewType(position), view, getItem(position));
	}
	
	protected void onItemUpdated(int type, View view, T item) {
	}
	
	@Override
	public final void onItemUpdated(ViewGroup parent, View view, int position, long id) {
		onItemUpdated(getItemViewType(position), view, getItem(position));
	}
	
	protected boolean onItemDeleted(int type, View view, T item) {
		return false;
	}
	
	@Override
	public final boolean onItemDeleted(ViewGroup parent, View view, int position, long id) {
		return onItemDeleted(getItemViewType(position), view, getItem(position));
	}
	
}
