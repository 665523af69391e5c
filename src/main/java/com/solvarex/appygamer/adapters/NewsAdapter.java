/*
 * An adapter for full-page news views with three view types; each item's type field chooses, by
 * index, the Populator that binds and recycles its view: 0 does nothing, 1 handles normal items
 * and 2 surveys. Sorting keeps pinned items in place: an editorial item at index 0 and sponsored
 * items within the first 100 are taken out, the rest are sorted, and the pinned items go back at
 * their own position values. Binding resets the scroll for reused views, sets top padding from the
 * action bar and adds a scrim, and every refresh also notifies the activity's slider if one
 * exists.
 */
package com.solvarex.appygamer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.ext.widget.ViewSlider;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class NewsAdapter
	extends BaseAdapter<News> {

	/**
	 * The WEBVIEW and IMAGES flags are copied when a populator is built, so later refreshes of the
	 * adapter's flags do not reach it.
	 */
	public static abstract class Populator {
		
		public boolean WEBVIEW = false;
		public boolean IMAGES = false;
	
		private NewsAdapter m_adapter;
		
		public Populator(NewsAdapter adapter) {
			m_adapter = adapter;
			WEBVIEW = adapter.WEBVIEW;
			IMAGES = adapter.IMAGES;
		}
		
		public Context getContext() {
			return m_adapter.getContext();
		}

		public BaseActivity getActivity() {
			return m_adapter.getActivity();
		}
		
		public Resources getResources() {
			return m_adapter.getResources();
		}

		public boolean isLandscape() {
			return m_adapter.isLandscape();
		}
		
		public boolean isTablet() {
			return m_adapter.isTablet();
		}
		
		public boolean isBlack() {
			return m_adapter.isBlack();
		}
		
		public boolean isChina() {
			return m_adapter.isChina();
		}
		
		public boolean canComment(News news) {
			return m_adapter.canComment(news);
		}

		public int dip(int value) {
			return m_adapter.dip(value);
		}

		public View inflate(ViewGroup parent, int id) {
			return m_adapter.getLayoutInflater().inflate(id, parent, false);
		}

		public View findViewById(View view, int id) {
			return m_adapter.findViewById(view, id);
		}
		
		public abstract void populateView(View view, News news);
		
		public abstract void recycleView(View view, News news);
		
	}
	
	private Populator[] m_populators;

	private float       m_density;
	
	public NewsAdapter(BaseActivity activity, Tag tag, ArrayList<News> flow) {
		super(activity, new int[] { R.layout.news_more, R.layout.news_normal, R.layout.news_survey }, flow, News.ORDER_BY_DATE);

		m_density = getResources().getDisplayMetrics().density;
		m_populators = new Populator[3];
		m_populators[0] = new NewsAdapterMore(this);
		m_populators[1] = new NewsAdapterNormal(this, tag);
		m_populators[2] = new NewsAdapterSurvey(this, tag);
	}
	
	/**
	 * The result is truncated, not rounded; at density 1.5, dip(3) gives 4.5, cast to 4.
	 */
	private int dip(int value) {
		return (int) (value * m_density);
	}
	
	/**
	 * This is 0 on non-tablets. On tablets it is the larger of w*40/256 + dip(200) and dip(320):
	 * with w = 1280 at density 2 that is max(200 + 400, 640) = 640, and with w = 2560 it is
	 * max(400 + 400, 640) = 800.
	 */
	public int getListWidth() {
		int width = 0;
		if (isTablet()) {
			int w = getActivity().getWindowWidth();
			width = Math.max(w * 40 / 256 + dip(200), dip(320));
		}
		return width;
	}

    @Override
    public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

		ViewSlider slider = (ViewSlider) getActivity().findViewById(R.id.slider);
		if (slider != null) {
			slider.notifyViewChanged();
		}
	}
    
    @Override
	protected void performSort(ArrayList<News> flow, Comparator<News> comp) {
		sort(flow, comp);
	}
    
	static void sort(ArrayList<News> flow, Comparator<News> comp) {
		// SparseArray keeps its keys in ascending order, so the removals from the highest index
		// down leave the lower indices valid. For example, with pinned items at 0 and 5, index 5
		// is removed, then 0, the rest are sorted, and the two are put back in that key order.
		SparseArray<News> editos = new SparseArray<News>();

		int length = flow.size();
		length = Math.min(length, 100); // only the first 100 items are checked for pinned news
		for (int i = 0; i < length; i++) {
			News news = flow.get(i);
			if (news != null) {
				// Because && binds tighter than ||, an editorial item is pinned only at index 0,
				// while a sponsored item is pinned anywhere in the first 100.
				if (i == 0 && news.editoType != 0 || news.isSponsored()) {
					editos.put(i, news);
				}
			}
		}
		int n = editos.size();
		for (int i = n - 1; i >= 0; i--) {
			int index = editos.keyAt(i);
			flow.remove(index);
		}
		Collections.sort(flow, comp);
		for (int i = 0; i < n; i++) {
			News news = editos.valueAt(i);
			// Items go back at their position field, not at the index they were taken from.
			flow.add(news.position, news);
		}
	}

	@Override
	public int getItemViewType(int position) {
		News news = getItem(position);
		return news != null ? news.type : 0;
	}

	@Override
	public long getItemId(int position) {
		News news = getItem(position);
		return news != null ? news.id : Long.MIN_VALUE;
	}

	@Override
	protected void populateView(int type, View view, News news) {
		if (type != 0) {
			ScrollView scroller = (ScrollView) findViewById(view, R.id.scroller);
			// The scroll resets only when the view's tag is not equal to this news, meaning the
			// view is being reused for a different item.
			if (!news.equals(view.getTag())) {
				scroller.scrollTo(0, 0);
			}
		}
		int top = 0;
		// The type 0 row, items without media and every item on a tablet get a top padding equal
		// to the action bar height; all others get 0.
		if (type == 0 || !news.hasMedias() || isTablet()) {
			top += getActivity().getActionBarHeight();
		}
		View v = ((ViewGroup) view).getChildAt(0);
		v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), v.getPaddingBottom());
		// The type is used directly as the populator index, so it must be 0, 1 or 2.
		m_populators[type].populateView(view, news);
		updateScrim(view);
	}

	@Override
	protected void recycleView(int type, View view, News news) {
		m_populators[type].recycleView(view, news);
	}

	private static class NewsAdapterMore
		extends Populator {

		public NewsAdapterMore(NewsAdapter adapter) {
			super(adapter);
		}

		/**
		 * The type 0 row has nothing to bind or release.
		 */
		@Override
		public void populateView(View view, News news) {
		}

		@Override
		public void recycleView(View view, News news) {
		}

	}

}
