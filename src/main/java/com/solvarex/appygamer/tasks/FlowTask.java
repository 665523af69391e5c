/*
 * Loads pages of News for one Tag into a BaseAdapter, and into an optional NewsAdapter that
 * mirrors it. The constructor binds the adapter to the list, grid, 3D gallery or workspace that
 * displayType selects, and registers those views with a swipe-refresh layout. doInBackground
 * fetches a page through API.getFlow, using the id of the last loaded item as the cursor when
 * loading more. onProgressUpdate then puts the page at the top or appends it, and keeps a trailing
 * null item as a "more available" marker. The flags m_first, m_more, m_update and m_refreshing
 * choose the mode for a run; setTag, update and onRefresh set them, and onPostExecute clears them.
 */
package com.solvarex.appygamer.tasks;

import android.ext.text.format.NumberFormat;
import android.ext.widget.Gallery3d;
import android.ext.widget.ListView;
import android.ext.widget.ViewSlider;
import android.ext.widget.Workspace;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.NewsActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.adapters.BaseAdapter;
import com.solvarex.appygamer.adapters.FlowListAdapter;
import com.solvarex.appygamer.adapters.NewsAdapter;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FlowTask extends BaseTask<ArrayList<News>> implements SwipeRefreshLayout.OnRefreshListener {
    private Tag m_tag;
    /**
     * Passed to API.getFlow and getComparator; negative values and 2 select rate ordering.
     */
    private int m_index;

    /**
     * Number of items requested per page; m_maxSize is the request size at or above which no
     * further page is fetched.
     */
    private int m_size;
    private int m_maxSize;

    /**
     * Id of an item to bring up in the slider; it is reset to 0 after the first update, so it is
     * applied once.
     */
    private int m_currentId;

    public BaseAdapter<News> m_adapter;
    private NewsAdapter m_newsAdapter;

    private ListView m_list;
    private GridView m_grid;
    private Gallery3d m_gallery;
    private Workspace m_workspace;
    private ViewSlider m_slider;
    private android.ext.widget.SwipeRefreshLayout m_refresh;

    private boolean m_refreshing;
    private boolean m_first = true;
    /**
     * Set while appending an older page after the current items; m_update marks a reload of the
     * top without gap filling.
     */
    private boolean m_more;
    private boolean m_update;
    /**
     * Set once the end of the feed is known; while it is false the adapter ends with a null
     * placeholder.
     */
    private boolean m_no_more;

    /**
     * Ensures Stats.onDisplayNews is sent only for the first delivered batch after construction or
     * setTag.
     */
    private boolean m_tracker;

    public FlowTask(FlowActivity activity, Tag tag, int index, ArrayList<News> flow, int displayType, NewsAdapter newsAdapter, int currentId) {
        // The R.id.flow view is passed so that its own progress child is toggled along with the
        // activity's.
        super(activity, activity.findViewById(R.id.flow));

        m_tag = tag;
        m_index = index;

        if (displayType == 0) { // list
            FlowListAdapter adapter = new FlowListAdapter(activity, this, displayType);
            adapter.setComparator(getComparator(tag, index));
            adapter.setEmptyView(activity.findViewById(R.id.no_news));

            m_adapter = adapter;

            m_list = (ListView) getRefreshableView(R.id.list);
            m_list.setAdapter(adapter);
            m_list.setOnItemClickListener(adapter);
            m_list.setOnItemLongClickListener(adapter);
            m_list.setVisibility(View.VISIBLE);

            // When a NewsAdapter is supplied, the flow panel's layout width is set from its list
            // width.
            if (newsAdapter != null) {
                View flowView = activity.findViewById(R.id.flow);
                ViewGroup.LayoutParams params = flowView.getLayoutParams();
                params.width = newsAdapter.getListWidth();
            }

            m_size = getResources().getInteger(R.integer.flow_size);
            m_maxSize = getResources().getInteger(R.integer.flow_max_size);
        } else if (displayType == 1 || displayType == 2) { // grid or 3D gallery
            FlowListAdapter adapter = new FlowListAdapter(activity, this, displayType);
            adapter.setComparator(getComparator(tag, index));
            adapter.setEmptyView(activity.findViewById(R.id.no_news));

            m_adapter = adapter;

            int spacing = adapter.getSpacing();

            if (displayType == 1) {
                m_grid = (GridView) getRefreshableView(R.id.grid);
                m_grid.setAdapter(adapter);
                m_grid.setNumColumns(adapter.getNumColumns());
                m_grid.setColumnWidth(adapter.getPreviewWidth());
                m_grid.setHorizontalSpacing(spacing);
                m_grid.setVerticalSpacing(spacing);
                m_grid.setPadding(spacing, spacing, spacing, spacing);
                m_grid.setOnItemClickListener(adapter);
                m_grid.setOnItemLongClickListener(adapter);
                m_grid.setVisibility(View.VISIBLE);
            } else {
                m_gallery = (Gallery3d) getRefreshableView(R.id.gallery3d);
                m_gallery.setAdapter(adapter);
                m_gallery.setRowCount(adapter.getNumRows());
                m_gallery.setColumnWidth(adapter.getPreviewWidth());
                m_gallery.setRowHeight(adapter.getPreviewHeight());
                m_gallery.setHorizontalSpacing(spacing);
                m_gallery.setVerticalSpacing(spacing);
                m_gallery.getChildAt(0).setPadding(spacing, spacing, spacing, spacing);
                m_gallery.setOnItemClickListener(adapter);
                m_gallery.setOnItemLongClickListener(adapter);
                m_gallery.setOnVisibilityChangeListener(adapter);
                m_gallery.setVisibility(View.VISIBLE);
            }

            int minSize = getResources().getInteger(R.integer.gallery_size);
            m_maxSize = getResources().getInteger(R.integer.flow_max_size);

            // round the page size up to a whole number of columns / rows
            int numColumns = adapter.getNumColumns();
            int numRows = adapter.getNumRows();
            // Example: gallery_size 20 with 3 columns gives (20 + 2) / 3 * 3 = 21.
            if (displayType == 1)
                m_size = (minSize + numColumns - 1) / numColumns * numColumns;
            else
                m_size = (minSize + numRows - 1) / numRows * numRows;
        } else if (displayType == 3) { // workspace
            FlowListAdapter adapter = new FlowListAdapter(activity, this, displayType);
            adapter.setComparator(getComparator(tag, index));
            adapter.setEmptyView(activity.findViewById(R.id.no_news));

            m_adapter = adapter;

            m_workspace = (Workspace) getRefreshableView(R.id.workspace);
            m_workspace.setAdapter(adapter);
            m_workspace.setStaticView(adapter.getStaticView(m_workspace));
            m_workspace.setOnItemClickListener(adapter);
            m_workspace.setOnItemLongClickListener(adapter);
            m_workspace.setOnVisibilityChangeListener(adapter);
            m_workspace.setVisibility(View.VISIBLE);

            m_size = getResources().getInteger(R.integer.flow_size);
            m_maxSize = getResources().getInteger(R.integer.flow_max_size);
        }

        m_slider = (ViewSlider) getRefreshableView(R.id.slider);

        m_currentId = currentId;

        if (newsAdapter != null) {
            newsAdapter.setComparator(getComparator(tag, index));
            newsAdapter.setEmptyView(activity.findViewById(R.id.news).findViewById(R.id.no_news));

            m_newsAdapter = newsAdapter;
        }

        if (m_slider != null) {
            activity.fitsActionBarOverlay((ViewGroup) m_list.getParent(), true, R.id.list);
            activity.fitsActionBarOverlay((ViewGroup) m_slider.getParent(), true, R.id.slider, R.id.share);
        } else {
            ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout);
            activity.fitsActionBarOverlay(layout, true, R.id.list);
        }

        // Preloaded adapters: a null placeholder among the items means more pages existed.
        // execute(null) then runs the callbacks with no fetch, which sets the marker, counters and
        // slider position.
        if (newsAdapter != null) {
            int count = newsAdapter.getCount();
            if (count > 0) {
                m_first = false;
                m_more = true;
                m_no_more = !newsAdapter.getItems().contains(null);

                m_adapter.addAll(flow);
                execute(null);
            }
        } else if (flow != null) {
            m_first = false;
            m_more = true;
            m_no_more = !flow.contains(null);

            execute(flow);
        }
    }

    /**
     * The supplied adapter itself becomes m_adapter, with no mirrored NewsAdapter, and only the
     * activity's progress view is toggled.
     */
    public FlowTask(NewsActivity activity, Tag tag, int index, int displayType, NewsAdapter adapter, int currentId) {
        super(activity);

        m_tag = tag;
        m_index = index;

        adapter.setComparator(getComparator(tag, index));
        adapter.setEmptyView(activity.findViewById(R.id.no_news));

        m_adapter = adapter;

        m_size = getResources().getInteger(R.integer.flow_size);
        m_maxSize = getResources().getInteger(R.integer.flow_max_size);

        m_slider = (ViewSlider) getRefreshableView(R.id.slider);

        m_currentId = currentId;

        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout);
        activity.fitsActionBarOverlay(layout, true, R.id.slider, R.id.share);

        int count = adapter.getCount();
        if (count > 0) {
            m_first = false;
            m_more = true;
            m_no_more = !adapter.getItems().contains(null);

            execute(null);
        }
    }

    private Comparator getComparator(Tag tag, int index) {
        Comparator comparator = null;
        // The index checks come before the tag checks. Example: index -3 gives ORDER_BY_RATE(3)
        // whatever the tag is.
        if (index < 0) {
            comparator = new News.ORDER_BY_RATE(-index);
        } else if (index == 2) {
            comparator = new News.ORDER_BY_RATE(0);
        } else if (tag.id == -1015 || tag.id == -1024 || tag.id == -1022) {
            comparator = null;
        } else if (tag.isTrending()) {
            comparator = News.ORDER_BY_RANK;
        } else if (tag.id == -1018) {
            comparator = News.ORDER_BY_COMMENTS;
        } else if (tag.id == -1002) {
            comparator = News.ORDER_BY_DATE;
        } else if (tag.isRSS()) {
            comparator = News.ORDER_BY_ID;
        } else {
            comparator = News.ORDER_BY_ID;
        }
        return comparator;
    }

    public void setTag(Tag tag, int index, boolean refresh) {
        // Any pending run is cancelled before the tag changes. Both adapters are then emptied and
        // the flags reset, so the next run acts as a first load: progress is shown, items go in at
        // the top and stats are sent again.
        cancel();

        m_tag = tag;
        m_index = index;

        m_adapter.clear();
        m_adapter.setComparator(getComparator(tag, index));

        if (m_newsAdapter != null) {
            m_newsAdapter.clear();
            m_newsAdapter.setComparator(getComparator(tag, index));
        }

        m_more = false;
        m_no_more = false;
        m_update = false;

        m_tracker = false;

        m_first = true;

        if (refresh) {
            execute();
        }
    }

    public Tag getTag() {
        return m_tag;
    }

    public int getIndex() {
        return m_index;
    }

    /**
     * Excludes the trailing null placeholder. Example: [a, b, null] gives 2.
     */
    public int getCount() {
        int count = m_adapter.getCount();
        if (count > 0) {
            News item = m_adapter.getItem(count - 1);
            if (item == null)
                count--;
        }
        return count;
    }

    public News getItem(int position) {
        return m_adapter.getItem(position);
    }

    public ArrayList<News> getItems() {
        return m_adapter.getAllItems();
    }

    /**
     * A page shorter than requested is the last one. Example: 13 items returned for a request of
     * 20 gives true.
     */
    private static boolean EOF(int flow_size, int size) {
        return (flow_size < size);
    }

    @Override
    protected void onPreExecute() {
        // Only the first load hides the empty views and shows progress; later runs leave both
        // untouched.
        if (m_first) {
            View empty = m_adapter.getEmptyView();
            if (empty != null)
                empty.setVisibility(View.GONE);

            if (m_newsAdapter != null) {
                empty = m_newsAdapter.getEmptyView();
                if (empty != null)
                    empty.setVisibility(View.GONE);
            }

            super.onPreExecute();
        }
    }

    @Override
    protected void doInBackground() throws Exception {
        int count = getCount();
        // Tag -1002 takes its items from the activity's saved news instead of the API, in one
        // batch with no further pages.
        if (m_tag.id != -1002) {
            try {
                int to = 0;
                // The cursor is 0 (start from the top) unless an older page is being appended, in
                // which case it is the id of the last real item.
                if (m_more && count > 0) {
                    News news = getItem(count - 1);
                    to = news.id;
                }

                int size = m_size;
                if (m_tag.id == -1015)
                    size = Integer.MAX_VALUE;
                if (m_tag.id == -1024 || m_tag.id == -1022)
                    size = m_maxSize;
                if (to == 0 && m_tag.id == -1020)
                    size = 10;
                if (to == 0 && (m_grid != null || m_gallery != null))
                    size--;

                boolean editorial = m_grid == null && m_gallery == null;
                ArrayList<News> flow = API.getFlow(getContext(), m_tag, m_index, to, size, editorial);
                // The end is reached on a short page, or when the request was at least m_maxSize.
                m_no_more = EOF(flow.size(), size) || (size >= m_maxSize);

                // On a plain refresh of a non-empty feed, older pages are fetched until one
                // fetched item equals one already shown, m_maxSize is reached, or the feed ends,
                // so the new block at the top joins the existing items.
                if (count > 0 && !m_more && !m_update) {
                    while (!m_no_more && flow.size() < m_maxSize && Collections.disjoint(getItems(), flow)) {
                        int last = flow.get(flow.size() - 1).id;

                        ArrayList<News> nextFlow = API.getFlow(getContext(), m_tag, m_index, last, size, editorial);
                        m_no_more = EOF(nextFlow.size(), size);
                        flow.addAll(nextFlow);
                    }
                }

                // Native ads are set up only on the first page of advertisable tags.
                if (to == 0 && m_tag.isAdvertisable()) {
                    getActivity().setupNativeAds(flow, API.getAdverts(getContext(), "NativeAd"));
                }

                publishProgress(flow);
            } catch (Exception e) {
                // Don't try to load any more if an error occurs
                m_no_more = true;
                // An empty publish with m_no_more set lets onProgressUpdate drop the placeholder
                // before the exception is rethrown.
                publishProgress(new ArrayList<News>());

                throw e;
            }
        } else {
            ArrayList<News> flow = getActivity().getSavedNews();
            m_no_more = true;

            publishProgress(flow);
        }
    }

    @Override
    protected void onProgressUpdate(ArrayList<News> flow) {
        // Count taken before any change, used later to find how many items were added.
        int count = getCount();

        // True for a reload that none of the other modes started, such as an unforced refresh();
        // the list's selected position is remembered first.
        boolean update = !m_first && !m_more && !m_update && !m_refreshing;
        if (update) {
            if (m_list != null)
                m_list.rememberSelectedPosition();
        }

        m_adapter.setNotifyOnChange(false); // disable multiple notifysetdatachanged
        if (m_newsAdapter != null)
            m_newsAdapter.setNotifyOnChange(false); // disable multiple notifysetdatachanged

        if (flow != null) {
            // Tag -1015 replaces the whole content instead of merging.
            if (m_tag.id == -1015) {
                m_adapter.clear();

                if (m_newsAdapter != null)
                    m_newsAdapter.clear();
            }

            // Sponsored items record their index within this batch, with null entries counted.
            int index = 0;
            for (News news : flow) {
                if (news != null && news.isSponsored())
                    news.position = index;
                index++;
            }
            // Refreshes and first loads insert the batch at position 0; loading more appends it.
            if (!m_more) {
                m_adapter.insertAll(flow, 0);
                if (m_newsAdapter != null)
                    m_newsAdapter.insertAll(flow, 0);
            } else {
                m_adapter.addAll(flow);
                if (m_newsAdapter != null)
                    m_newsAdapter.addAll(flow);
            }
        }

        // The null marker is removed at the end of the feed and added otherwise.
        if (m_no_more) {
            m_adapter.remove((News) null);
            if (m_newsAdapter != null)
                m_newsAdapter.remove((News) null);
        } else {
            m_adapter.add((News) null);
            if (m_newsAdapter != null)
                m_newsAdapter.add((News) null);
        }

        // The tag's count only grows.
        if (m_tag.count < getCount())
            m_tag.count = getCount();

        // For unsorted tags the new counter is cleared, and both top and last index are taken from
        // the loaded items.
        if (!m_tag.isSorted()) {
            m_tag.newCount = 0;
            m_tag.topIdx = m_tag.lastIdx = Tag.getTopIdx(getItems());
        }

        // For tags -1001 and -1014, each aggregable favourite gets the topIdx with the larger
        // absolute value. Example: favourite -7 against this tag's 5 gives -7.
        if (m_tag.id == -1001 || m_tag.id == -1014) {
            ArrayList<Tag> tags = getActivity().getFavorites();
            for (Tag tag : tags) {
                if (tag.isAggregable()) {
                    tag.newCount = 0;
                    tag.lastIdx = (Math.abs(tag.topIdx) > Math.abs(m_tag.topIdx)) ? tag.topIdx : m_tag.topIdx;
                }
            }
        }

        getActivity().updateFavorite(m_tag);

        // If the requested item is loaded, the slider jumps to it and flow becomes null, which
        // skips the change notifications and the stats below.
        if (m_currentId != 0) {
            if (m_slider != null) {
                int position = m_adapter.getPosition(m_currentId);
                if (position != -1) {
                    m_slider.setCurrentView(position);
                    flow = null;
                }
            }

            m_currentId = 0;
        }

        // One notification after all inserts, since notify-on-change was turned off above.
        if (flow != null)
            m_adapter.notifyDataSetChanged();
        m_adapter.setNotifyOnChange(true); // enable multiple notifysetdatachanged
        if (flow != null && m_newsAdapter != null)
            m_newsAdapter.notifyDataSetChanged();
        if (m_newsAdapter != null)
            m_newsAdapter.setNotifyOnChange(true); // enable multiple notifysetdatachanged

        // Example: 20 items before and 25 after shows a toast for 5; a swipe refresh that adds
        // nothing shows the no-more message.
        if (update || m_refreshing) {
            int size = getCount() - count;
            if (size > 0)
                getActivity().makeToast(getResources().getQuantityString(R.plurals.more_news, size, NumberFormat.format(size)));
            else if (m_refreshing)
                getActivity().makeToast(getResources().getString(R.string.no_more_news));
        }

        // Stats go out only when there is no NewsAdapter, and only for one batch.
        if (!m_tracker && flow != null && m_newsAdapter == null) {
            for (News news : flow) {
                if (news != null)
                    Stats.onDisplayNews(news);
            }
            m_tracker = true;
        }

        if (m_list != null || m_workspace != null)
            m_adapter.updateComments();
    }

    @Override
    protected void onPostExecute() {
        // The first run hides progress and leaves first-load mode; a swipe refresh stops its
        // indicator. m_update and m_more are cleared for the next run.
        if (m_first) {
            super.onPostExecute();
            m_first = false;
        }

        if (m_refreshing) {
            m_refresh.setRefreshing(false);
            m_refreshing = false;
        }

        m_update = false;
        m_more = false;
    }

    /**
     * Re-sorts only after the first load; all also re-sorts the mirrored adapter.
     */
    public void touch(boolean all) {
        if (!m_first) {
            m_adapter.sort();

            if (all && m_newsAdapter != null)
                m_newsAdapter.sort();
        }
    }

    /**
     * With more, the next older page is requested unless the end is known. Without it, the top is
     * reloaded with no gap filling.
     */
    public void update(boolean more) {
        if (more) {
            if (!m_no_more) {
                m_more = true;
                execute();
            }
        } else {
            m_update = true;
            execute();
        }
    }

    public void recycle() {
        if (m_list != null)
            m_list.recycle();
        if (m_grid != null)
            recycle(m_grid);
        if (m_gallery != null)
            m_gallery.recycle();
        if (m_workspace != null)
            m_workspace.recycle();
        if (m_slider != null)
            m_slider.recycle();
    }

    /**
     * Each visible child of the grid is handed to the adapter's recycleView.
     */
    private void recycle(AdapterView view) {
        for (int i = 0, l = view.getChildCount(); i < l; i++)
            m_adapter.recycleView(view.getChildAt(i));
    }

    @Override
    public void onRefresh() {
        // A swipe before the first load only stops the indicator; otherwise a forced refresh runs,
        // and it toasts how many items were added.
        if (!m_first) {
            m_refreshing = true;
            refresh(true);
        } else {
            m_refresh.setRefreshing(false);
        }
    }

    /**
     * The refresh layout is fetched on first use. Because every constructor calls this, m_refresh
     * is set before onRefresh or destroy uses it. A view that is not found is returned as null and
     * is not registered.
     */
    private View getRefreshableView(int resourceId) {
        if (m_refresh == null) {
            m_refresh = getActivity().getRefreshLayout();
        }
        View refreshableView = getActivity().findViewById(resourceId);
        if (refreshableView != null)
            m_refresh.addRefreshableView(refreshableView, this);
        return refreshableView;
    }

    public void destroy() {
        cancel();
        // A copy is iterated so that removing views does not change the list being walked. Only
        // views belonging to this activity are unregistered.
        ArrayList<View> views = (ArrayList<View>) m_refresh.getRefreshableViews().clone();
        for (View view : views) {
            if (view.getContext() == getActivity())
                m_refresh.removeRefreshableView(view);
        }
    }
}
