/*
 * Adapts an ArrayList to list and spinner views while keeping two lists: the full list that add,
 * insert and remove edit, and the visible list that counts, positions and getView read. Both lists
 * start as the same object; filtering replaces the visible list with whatever performFiltering
 * returns. Each change notifies the registered observers unless setNotifyOnChange turned this off.
 * Subclasses fill inflated rows in populateView and release them in recycleView.
 */
package android.ext.widget;

import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ArrayAdapter<T> implements Filterable, ListAdapter, SpinnerAdapter {
	private final DataSetObservable m_observable = new DataSetObservable();
	private boolean m_notifyOnChange = true;
	private Context m_context;
	private LayoutInflater m_inflater;
	/**
	 * m_items is the full list and m_results is the visible list. While they are the same object,
	 * edits show at once.
	 */
	private ArrayList<T> m_items;
	private ArrayList<T> m_results;
	private Filter m_filter;
	/**
	 * Layout ids indexed by getItemViewType; their count is the view type count.
	 */
	private int[] m_resources;

	public ArrayAdapter(Context context, int resource, ArrayList<T> items) {
		this(context, new int[] { resource }, items);
	}

	public ArrayAdapter(Context context, int[] resources) {
		this(context, resources, null);
	}

	public ArrayAdapter(Context context, int[] resources, ArrayList<T> items) {
		m_context = context;
		// A null list becomes an empty one. A list that is passed in is used directly, so later
		// outside changes to it show in the adapter.
		m_items = items == null ? new ArrayList<T>() : items;
		m_results = m_items;
		m_inflater = LayoutInflater.from(context);
		m_resources = resources;
	}

	public Context getContext() {
		return m_context;
	}

	public LayoutInflater getLayoutInflater() {
		return m_inflater;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	public int getCount() {
		return m_results.size();
	}

	public T getItem(int position) {
		// An out-of-range position returns null instead of throwing.
		return position < 0 || position >= getCount() ? null : m_results.get(position);
	}

	public T getItem(long id) {
		return getItem(getPosition(id));
	}

	public ArrayList<T> getItems() {
		return m_results;
	}

	public ArrayList<T> getAllItems() {
		return m_items;
	}

	public int getViewTypeCount() {
		return m_resources.length;
	}

	public int getItemViewType(int position) {
		return 0;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getPosition(T item) {
		return m_results.indexOf(item);
	}

	/**
	 * Scans the visible positions one by one. It returns -1 when no id matches, so getItem(long)
	 * then returns null.
	 */
	public int getPosition(long id) {
		for (int i = 0, count = getCount(); i < count; i++) {
			if (getItemId(i) == id)
				return i;
		}

		return -1;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	public boolean isClickable(int position) {
		return isEnabled(position);
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}

	/**
	 * An item that is equal to one already stored replaces it in place and the method returns
	 * false. Otherwise the item is appended and it returns true. Only the full list changes, so a
	 * separate filtered list does not show the change until filtering runs again.
	 */
	public boolean add(T item) {
		int oldPosition = m_items.indexOf(item);

		if (oldPosition != -1)
			m_items.set(oldPosition, item);
		else
			m_items.add(item);

		if (m_notifyOnChange)
			notifyDataSetChanged();

		return oldPosition == -1;
	}

	/**
	 * An item already present is moved. For example, with [A,B,C], insert(A,2) removes A to give
	 * [B,C], lowers the position to 1 and gives [B,A,C], then returns false.
	 */
	public boolean insert(T item, int position) {
		boolean result = true;
		int oldPosition = m_items.indexOf(item);

		if (oldPosition != -1) {
			m_items.remove(oldPosition);

			if (oldPosition < position) {
				position--;
				result = false;
			}
		}

		m_items.add(position, item);

		if (m_notifyOnChange)
			notifyDataSetChanged();

		return result;
	}

	public boolean remove(T item) {
		boolean result = m_items.remove(item);

		if (m_notifyOnChange)
			notifyDataSetChanged();

		return result;
	}

	public void clear() {
		// Both fields point to one new empty list, which drops any filter result and the list that
		// was passed in.
		m_items = m_results = new ArrayList<T>();

		if (m_notifyOnChange)
			notifyDataSetChanged();
	}

	/**
	 * Sorts the visible list in place. When no filter is active, this is also the full list.
	 */
	public void sort(Comparator comp) {
		performSort(m_results, comp);

		if (m_notifyOnChange)
			notifyDataSetChanged();
	}

	protected void populateView(int resource, View view, int position, T item) {
		populateView(resource, view, item);
	}

	protected void populateView(int resource, View view, T item) {
	}

	public final View getView(int position, View view, ViewGroup parent) {
		final int resource = getItemViewType(position);

		// A new view is inflated only when no recycled view is given.
		if (view == null)
			view = m_inflater.inflate(m_resources[resource], parent, false);

		final T item = getItem(position);

		populateView(resource, view, position, item);

		// A row that is disabled but clickable gets its own click handler, which reports
		// performItemClick through the parent; the parent must then be an AdapterView. Other rows
		// have their handler and clickability cleared.
		if (!isEnabled(position) && isClickable(position)) {
			final AdapterView adapterParent = (AdapterView) parent;
			final int itemPosition = position;

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					adapterParent.performItemClick(v, itemPosition, getItemId(itemPosition));
				}
			});
		} else {
			view.setOnClickListener(null);
			view.setClickable(false);
		}

		// The tag lets recycleView find this row's item again.
		view.setTag(item);

		return view;
	}

	protected void recycleView(int resource, View view, int position, T item) {
		recycleView(resource, view, item);
	}

	protected void recycleView(int resource, View view, T item) {
	}

	public final void recycleView(View view) {
		final T item = (T) view.getTag();
		final int position = getPosition(item);

		// An item that is no longer in the visible list gets no recycle hook.
		if (position != -1) {
			final int itemViewType = getItemViewType(position);
			recycleView(itemViewType, view, position, item);
		}
	}

	/**
	 * Returns the previous value so that a batch of edits can turn notifying off, restore it, and
	 * then call notifyDataSetChanged once.
	 */
	public boolean setNotifyOnChange(boolean notifyOnChange) {
		boolean oldValue = m_notifyOnChange;
		m_notifyOnChange = notifyOnChange;
		return oldValue;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		m_observable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		m_observable.unregisterObserver(observer);
	}

	public void notifyDataSetChanged() {
		m_observable.notifyChanged();
	}

	public Filter getFilter() {
		if (m_filter == null)
			m_filter = new ArrayFilter();

		return m_filter;
	}

	protected ArrayList<T> performFiltering(CharSequence prefix, ArrayList<T> items) {
		// By default nothing is filtered and the full list becomes visible.
		return items;
	}

	private void publishResults(ArrayList<T> items) {
		m_results = items;

		if (m_notifyOnChange)
			notifyDataSetChanged();
	}

	public void filter(CharSequence prefix) {
		filter(prefix, null);
	}

	/**
	 * Filters on the calling thread. The Filter from getFilter instead runs performFiltering on a
	 * worker thread and publishes the result on the UI thread.
	 */
	public void filter(CharSequence prefix, Filter.FilterListener listener) {
		final ArrayList<T> items = performFiltering(prefix, m_items);
		publishResults(items);

		if (listener != null)
			listener.onFilterComplete(items.size());
	}

	protected void performSort(ArrayList<T> items, Comparator<T> comp) {
		Collections.sort(items, comp);
	}

	private class ArrayFilter extends Filter {
		protected FilterResults performFiltering(CharSequence prefix) {
			ArrayList<T> items = ArrayAdapter.this.performFiltering(prefix, m_items);

			FilterResults results = new FilterResults();
			results.values = items;
			results.count = items.size();

			return results;
		}

		protected void publishResults(CharSequence prefix, FilterResults results) {
			ArrayAdapter.this.publishResults((ArrayList<T>) results.values);
		}
	}
}
