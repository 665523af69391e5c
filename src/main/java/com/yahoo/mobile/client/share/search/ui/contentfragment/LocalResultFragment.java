/*
 * Shows local search results in a list and loads further pages as the user scrolls. Progress and
 * content callbacks from the content manager drive the spinner and list visibility, and they hand
 * each page to ResultsUpdateTask, which builds or extends the adapter on the UI thread. While
 * rendering rows, the adapter calls back into onShowRowView, which requests the next page near the
 * end of the list. The loadingMore and lastResultReached flags, shared by these callbacks, keep
 * one page request in flight at a time and stop requests at the end of the results. First-page
 * errors go through ErrorDisplayTask, and a row tap starts an activity with the whole result list.
 */
package com.yahoo.mobile.client.share.search.ui.contentfragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.SearchError;
import com.yahoo.mobile.client.share.search.commands.SearchCommand.SearchProgressEnum;
import com.yahoo.mobile.client.share.search.data.LocalData;
import com.yahoo.mobile.client.share.search.data.SearchQuery;
import com.yahoo.mobile.client.share.search.data.SearchResponseData;
import com.yahoo.mobile.client.share.search.data.contentmanager.ContentManager;
import com.yahoo.mobile.client.share.search.data.contentmanager.ContentManagerImpl;
import com.yahoo.mobile.client.share.search.data.contentmanager.IListViewAdapterHandler;
import com.yahoo.mobile.client.share.search.metrics.ISearchMetricsLogger.SearchEventType;
import com.yahoo.mobile.client.share.search.ui.scroll.ScrollHelper;
import com.yahoo.mobile.client.share.search.util.SearchIntentFactory;

import java.util.ArrayList;

/**
 * Local Result Fragment display Local search results in a list
 *
 */
public class LocalResultFragment extends ContentFragment
        implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ContentManager.IContentHandler,
        IListViewAdapterHandler {

    private static final String TAG = LocalResultFragment.class.getSimpleName();

    /**
     * Number of rows from the end of the list at which the next page is requested.
     */
    private static final int LOAD_MORE_THRESHOLD = 4;

    /**
     * Cap on loaded rows: once the adapter holds this many, no further pages are requested.
     */
    private static final int MAX_LOCAL_RESULTS = 200;

    /**
     * Created when the first results arrive, then cleared and refilled for each new search.
     */
    protected LocalResultAdapter adapter;

    /**
     * Query string of the most recent content callback, sent with the click intent.
     */
    protected String localQueryString;

    private ListView listView;

    private ScrollHelper scrollHelper;

    /**
     * Set when the last item of a page is flagged as the final local result, when a page is empty,
     * or when the row cap is reached.
     */
    private boolean lastResultReached;

    /**
     * Set when a next-page request is sent and cleared on every content callback, so only one
     * request is pending.
     */
    private boolean loadingMore = false;

    /**
     * Reset to 1 on a first-page response and incremented for each later one, whichever content
     * manager sent it.
     */
    private int currentPage= 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        contentManager = new ContentManagerImpl(this, this.getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (FrameLayout) inflater.inflate(R.layout.yssdk_search_result_local_page, container, false);

        // Create listview
        listView = (ListView) rootView.findViewById(R.id.local_list);

        scrollHelper = new ScrollHelper(listView);
        scrollHelper.setOnScrollListener(getOnScrollListener());

        // The fragment is the list's scroll listener and forwards each event to both the scroll
        // helper and the adapter.
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(this);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Hide spinner
        hideSpinnerView();

        // A background mode of 0 makes both the root and content views transparent.
        if (backgroundMode == 0) {
            rootView.setBackgroundColor(Color.TRANSPARENT);
            contentView.setBackgroundColor(Color.TRANSPARENT);
        }

        if ( resultStyle != null ) {
            listView.setPadding(resultStyle.searchResultLeftPadding, resultStyle.searchResultTopPadding,
                    resultStyle.searchResultRightPadding, resultStyle.searchResultBottomPadding);
        }
    }

    @Override
    public void onProgressReceived(
            ContentManager contentManager,
            SearchProgressEnum progress,
            SearchQuery searchQuery) {

        // First-page progress from any content manager reaches the base class, and the list is
        // hidden while a new search starts.
        if (searchQuery.getOffset() == 0) {
            super.onProgressReceived(contentManager, progress, searchQuery);
            if (progress == SearchProgressEnum.STARTING && listView != null) {
                listView.setVisibility(View.GONE);
            }
        }

        // Only handle progress from this fragment's content manager
        if (contentManager == this.contentManager && progress == SearchProgressEnum.STARTING) {

            // Show spinner for the first page of a new search
            if (searchQuery.getOffset() == 0) {
                showSpinnerView();
            }

            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(View.GONE);
            }

            // Scroll back to the top for a new search
            if (searchQuery.getOffset() == 0 && listView != null) {
                listView.setSelection(0);

                if (metricsLogger != null) {
                    metricsLogger.logEvent(SearchEventType.START_LOADING, searchQuery);
                }
            }
        }
    }

    @Override
    public String getRefreshQueryViewName() {
        return "local";
    }

    @Override
    public void onContentReceived(
            ContentManager contentManager,
            SearchResponseData response,
            SearchQuery searchQuery) {

        // Recorded before the manager check, so it tracks every callback.
        localQueryString = searchQuery.getQueryString();

        if (contentManager == this.contentManager) {

            ResultsUpdateTask updateTask = new ResultsUpdateTask();

            // A null response changes nothing here apart from the loadingMore and page bookkeeping
            // below.
            if (response != null) {

                // Hide empty view
                if (emptyView != null) {
                    emptyView.setVisibility(View.INVISIBLE);
                }

                // Hide loading indicator
                if (loadingIndicator != null) {
                    loadingIndicator.setVisibility(View.INVISIBLE);
                }

                ArrayList results = response.getResponseList();

                // The adapter is updated later, in the task's onPostExecute. lastResultReached is
                // set below without waiting for it.
                executeTask(updateTask, results, searchQuery);

                setContentAvailable(true);

                if (results != null && !results.isEmpty()) {
                    // Only the last item's flag is checked, so a page whose final row is marked as
                    // the last result ends paging.
                    lastResultReached = ((LocalData) results.get(results.size() - 1)).isLastLocalResult();
                } else {
                    lastResultReached = true;
                }
            }
        }

        // Clear out status
        loadingMore = false;

        if (searchQuery.getOffset() == 0) {

            // Log result received event
            if (metricsLogger != null) {
                metricsLogger.logEvent(SearchEventType.RESULT_RECEIVED, searchQuery);
            }

            // Reset the page count
            currentPage = 1;

        }
        else {
            currentPage++;
        }
    }

    /**
     * @param searchQuery Search query
     * @param handler IListViewAdapterHandler
     *
     * @return LocalResultAdapter
     */
    protected LocalResultAdapter createAdapter(SearchQuery searchQuery, IListViewAdapterHandler handler, ArrayList<LocalData> results) {
        return new LocalResultAdapter(this.getActivity().getApplicationContext(), searchQuery, handler, results);
    }

    /**
     * Called by the adapter as rows are shown. For example, with 20 rows, tapping row 16 or later
     * sends a query with offset 21, since count is incremented before use, provided no load is
     * pending, the end has not been reached and fewer than 200 rows are loaded.
     */
    @Override
    public void onShowRowView(BaseAdapter adapter, int position, View convertView, SearchQuery searchQuery) {

        // Request more results when scrolling near the end of the list
        int count = ((LocalResultAdapter) adapter).getCount();
        if (count < MAX_LOCAL_RESULTS && !loadingMore && !lastResultReached) {
            if (position >= count - LOAD_MORE_THRESHOLD) {
                SearchQuery loadMoreQuery = new SearchQuery(new SearchQuery.Builder(searchQuery).setOffset(++count));
                contentManager.loadQuery(loadMoreQuery);

                loadMoreQuery.getQueryString();

                loadingMore = true;
            }
        }
    }

    @Override
    public void onRefreshContentFinished(BaseAdapter adapter, SearchQuery searchQuery) {
        // Log view created event
        if (metricsLogger != null) {
            metricsLogger.logEvent(SearchEventType.VIEW_CREATED, searchQuery);
        }
    }

    @Override
    public void onContentError(ContentManager contentManager, SearchError error, SearchQuery searchQuery) {

        // Only errors with this command type on a first-page query are shown. Errors for later
        // pages are ignored.
        if (error.getCommandType() == 4 && searchQuery.getOffset() == 0) {
            ErrorDisplayTask errorTask = new ErrorDisplayTask();
            errorTask.setError(error);
            executeTask(errorTask, null, searchQuery);

            hideSpinnerView();
        }
    }

    /**
     * Chooses and shows an error message on the UI thread for a failed first-page search.
     */
    private final class ErrorDisplayTask extends AsyncTask {

        SearchError error = null;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Reads the query from the second parameter, the position searchQuery takes in the
            // executeTask call.
            return (SearchQuery) params[1];
        }

        @Override
        protected final void onPostExecute(Object result) {
            SearchQuery searchQuery = (SearchQuery) result;

            super.onPostExecute(searchQuery);

            // The fragment may have been detached while the task ran, and its resources are then
            // unreachable.
            if (getActivity() == null) {
                // Fragment removed, do not update UI
                return;
            }

            // The error code selects the message. Unlisted codes show the no-local-results message
            // instead.
            switch (error.getErrorCode()) {
            case 4:
                displayProcessError(searchQuery, getActivity().getResources().getString(R.string.yssdk_request_error),
                        true);
                break;
            case 2:
                displayProcessError(searchQuery, getActivity().getResources().getString(R.string.yssdk_network_error),
                        true);
                break;
            case 10:
                displayProcessError(
                        searchQuery,
                        getActivity().getResources().getString(R.string.yssdk_search_status_error),
                        false);
                break;
            default:
                displayNoResultsFound(searchQuery, getActivity()
                        .getResources().getString(R.string.yssdk_no_local_results_found));
                break;
            }
        }

        public final void setError(SearchError error) {
            this.error = error;
        }
    }

    /**
     * Passes the results list and query through doInBackground unchanged, so all adapter work
     * happens in onPostExecute on the UI thread.
     */
    private final class ResultsUpdateTask extends AsyncTask<Object, Void, Object[]> {

        @Override
        protected final Object[] doInBackground(Object[] params) {
            return params;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected final void onPostExecute(Object[] result) {
            Object[] resultInfo = result;
            if (getActivity() == null) {
                // Fragment removed, do not update UI
                return;
            }

            ArrayList<LocalData> results = (ArrayList<LocalData>) resultInfo[0];
            SearchQuery searchQuery = (SearchQuery) resultInfo[1];

            if (adapter == null) {
                adapter = createAdapter(searchQuery, LocalResultFragment.this, results);
            } else {
                // A first-page response replaces the list contents and resets the scroll helper.
                // Later pages are appended.
                if( searchQuery.getOffset()==0 ) {
                    adapter.clear();
                    scrollHelper.reset();
                }
                adapter.addResults(searchQuery, results);
            }

            // Reaching the cap stops paging even if the server has more results.
            if (adapter.getCount() >= MAX_LOCAL_RESULTS) {
                lastResultReached = true;
            }

            // The adapter is attached and the list shown again only after a new search, since the
            // list was hidden when that search started. Appended pages just notify the adapter.
            if ( adapter.getLastQuery().getOffset() == 0 ) {
                listView.setAdapter(adapter);
                listView.invalidate();
                listView.requestFocus();
                listView.setVisibility(View.VISIBLE);
            }

            hideSpinnerView();

            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public String getLabel(Context context) {
        // Returns null when no context is given.
        if (context != null) {
            return context.getResources().getString(R.string.yssdk_local_search);
        }
        return null;
    }

    @Override
    public int getScrollY() {
        // Always reports 0, whatever the list's scroll position.
        return 0;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The whole loaded list goes with the intent, so the target activity receives every result
        // along with the tapped position.
        ArrayList<LocalData> data = (ArrayList) adapter.getItems();
        Intent intent = SearchIntentFactory.createIntent(getActivity().getApplicationContext());

        if (data != null && data.size() >= position && position >= 0) {
            LocalData addressObject = data.get(position);

            // The extras are added only when the tapped item and query string exist. The activity
            // is still started without them otherwise.
            if (addressObject != null && adapter.getCount() >= position && localQueryString != null) {
                intent.putParcelableArrayListExtra("localdata", data);
                intent.putExtra("local_position", position);
                intent.putExtra("local_query", localQueryString);
            }

            startActivity(intent);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        scrollHelper.onScrollStateChanged(view, scrollState);
        if (adapter != null) {
            adapter.onScrollStateChanged(view, scrollState);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        scrollHelper.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        if (adapter != null) {
            adapter.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    /**
     * The list itself serves as the parallax view.
     */
    @Override
    public View getParallaxView() {
        return listView;
    }

    /**
     * Availability comes from a boolean resource, so it can differ by locale.
     */
    @Override
    public boolean isAvailable(Context context) {
        return context.getResources().getBoolean(R.bool.yssdk_locale_isLocalSearchEnabled);
    }

}
