/*
 * Supplies web query suggestions and builds their dropdown rows. A load either answers at once
 * with an empty list or hands the query to a WebContentManager, which calls back into
 * onContentReceived or onContentError. Both callbacks forward a list to the ISuggestContentHandler
 * given through setSuggestContentHandler. getView turns each SearchAssistData into a recycled or
 * newly inflated row. Clicks on those rows come back through buildQuery and
 * onSearchAssistItemClick, which report an action string and a position to the same handler.
 */
package com.yahoo.mobile.client.share.search.suggest;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.yahoo.mobile.client.android.yahoosearchlibrary.R;
import com.yahoo.mobile.client.share.search.SearchError;
import com.yahoo.mobile.client.share.search.commands.SearchCommand;
import com.yahoo.mobile.client.share.search.data.SearchAssistData;
import com.yahoo.mobile.client.share.search.data.SearchQuery;
import com.yahoo.mobile.client.share.search.data.SearchResponseData;
import com.yahoo.mobile.client.share.search.data.contentmanager.ContentManager;
import com.yahoo.mobile.client.share.search.data.contentmanager.WebContentManager;
import com.yahoo.mobile.client.share.search.interfaces.ISearchAssistController;
import com.yahoo.mobile.client.share.search.interfaces.ISearchAssistData;
import com.yahoo.mobile.client.share.search.interfaces.ISearchAssistItemHolder;
import com.yahoo.mobile.client.share.search.settings.SearchSettings;
import com.yahoo.mobile.client.share.search.util.SearchTextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for web suggestions
 */
public final class WebSuggestContainer implements ContentManager.IContentHandler,
            ISearchAssistController,
            ISuggestContainer{

    /**
     * Used to inflate rows and to read localized strings in getView.
     */
    private Context context;
    /**
     * Row layout inflated when the view factory has no recycled item to hand out.
     */
    private int layoutResId;

    /**
     * Created with this container as its IContentHandler, so its results arrive in the callbacks
     * below.
     */
    private WebContentManager queryManager = null;
    /**
     * Null until setSuggestContentHandler is called; the load and result callbacks call it without
     * a null check, so it must be set before the first load.
     */
    private ISuggestContentHandler contentHandler = null;
    private SuggestViewFactory viewFactory;

    public WebSuggestContainer(Context appContext, int layoutId) {
        queryManager = new WebContentManager(this, appContext);
        layoutResId = layoutId;
        context = appContext;
        // The factory supplies the outer container layout and any recycled row views.
        viewFactory = new SuggestViewFactory(appContext, R.layout.yssdk_suggest_container);
    }

    /**
     * Method defined by the ISuggestContainer interface; dispatches a query to the
     * WebContentManager
     *
     * @param searchQuery The search query.
     */
    @Override
    public void loadContainerResult(SearchQuery searchQuery, int pos) {
        // With an empty query and empty-query suggestions turned off, no request is made and the
        // handler gets an empty list straight away.
        if (TextUtils.isEmpty(searchQuery.getQueryString()) && !SearchSettings.shouldSuggestForEmptyQuery()) {
            contentHandler.onContainerContentReceived(this, new ArrayList<SearchAssistData>(), searchQuery);
        } else {
            queryManager.loadQuery(searchQuery);
        }
    }

    @Override
    public boolean canIncrementalFilter() {
        return false;
    }

    /**
     * Set the search assist content handler
     * @param handler The ISuggestContentHandler.
     */
    @Override
    public void setSuggestContentHandler(ISuggestContentHandler handler) {
        contentHandler = handler;
    }

    /**
     * Callback to receive notification of search progress.
     */
    @Override
    public void onProgressReceived(ContentManager contentManager,
                                   SearchCommand.SearchProgressEnum progress,
                                   SearchQuery searchQuery) { }

    /**
     * Callback to receive search results.
     */
    @Override
    public void onContentReceived(ContentManager contentManager,
                                  SearchResponseData searchData,
                                  SearchQuery searchQuery) {
        if (searchData != null) {
            // The response list is passed on through a raw List cast; a null response sends
            // nothing to the handler.
            contentHandler.onContainerContentReceived(this, (List) searchData.getResponseList(), searchQuery);
        }
    }

    /**
     * Callback to receive an error.
     */
    @Override
    public void onContentError(ContentManager contentManager,
                               SearchError error,
                               SearchQuery searchQuery) {

        // On failure a non-empty query still yields one item of type 2 carrying the query text,
        // which getView renders as the localized search-for line; an empty query yields an empty
        // list.
        if (!SearchTextUtils.isEmpty(searchQuery.getQueryString())) {
            ArrayList<SearchAssistData> suggestResults = new ArrayList<SearchAssistData>();
            suggestResults.add(new SearchAssistData(searchQuery.getQueryString(), "", 2));
            contentHandler.onContainerContentReceived(this, suggestResults, searchQuery);
        } else{
            contentHandler.onContainerContentReceived(this, new ArrayList<SearchAssistData>(), searchQuery);
        }
    }

    @Override
    public boolean canCacheResults() {
        return true;
    }

    /**
     * Get the maximum number of suggestions this container can show.
     */
    @Override
    public int getMaxResultCount(SearchQuery searchQuery) {
        // If there's a cap on the max results, return that number here.
        // A value of 0 will be treated as no cap.
        return 0;
    }

    /**
     * Method to get the name of this suggestion container
     *
     * @return The name of the suggestion container
     */
    @Override
    public String getContainerName() {
        return "web";
    }

    /**
     * This method builds the dropdown view based on the data in the list of SearchAssistData.
     */
    @Override
    public View getView(List<SearchAssistData> list, SearchQuery query, View suggestView) {
        // Rows are appended to the container view the factory returns for suggestView.
        LinearLayout itemSelectionLayout = (LinearLayout)viewFactory.getContainerView((ViewGroup)suggestView);

        final int size = list.size();
        for (int i = 0; i < size; i++) {
            View item = addOrInflateView(context,
                    itemSelectionLayout,
                    viewFactory.obtainRecycledItem());

            ISearchAssistItemHolder holder = (ISearchAssistItemHolder) item;
            SearchAssistData data = list.get(i);
            // The index is stored on the data so the click handlers can report it back as the item
            // position.
            data.setPosition(i);
            holder.setSearchController(this);
            holder.setData(data);

            String value = data.getText();
            TextView textView = holder.getTextView();
            // Type 2 items, such as the error fallback, show the formatted search-for string with
            // the query instead of their own text.
            if(data.getType() == 2){
                value = String.format(context.getResources()
                        .getString(R.string.yssdk_search_for), query.getQueryString());
            }
            // A mrk of 1 appends a question mark and sets the row in bold.
            if(data.getMrk() == 1) {
                value = value + "?";
                textView.setTypeface(null, Typeface.BOLD);
            }

            textView.setText(value);
            // Highlight the query inside the suggestion text
            if (query != null && !TextUtils.isEmpty(query.getQueryString())) {
                CharSequence valueHint = value;
                if (valueHint != null) {
                    // The highlighted text replaces the plain text set just above.
                    valueHint = SearchTextUtils.highlightQuery(query.getQueryString(), value);
                }
                textView.setText(valueHint);
            }

            item.setTag(list.get(i).getTip());
        }

        // When results are shown for an empty query, a clear-history row is appended; its type 14
        // makes onSearchAssistItemClick report clear_history.
        if(list.size() > 0 && SearchTextUtils.isEmpty(query.getQueryString())){
            View item = addOrInflateView(context,
                    itemSelectionLayout,
                    viewFactory.obtainRecycledItem());
            ISearchAssistItemHolder holder = (ISearchAssistItemHolder) item;

            SearchAssistData data = new SearchAssistData("","", 14);
            holder.setSearchController(this);
            holder.setData(data);

            holder = (ISearchAssistItemHolder) item;
            String value = context.getResources().getString(R.string.yssdk_clear_history_summary);
            holder.getTextView().setText(value);
            item.setTag(data);

        }
        return itemSelectionLayout;
    }

    /**
     * Attaches a recycled view to parent, or inflates layoutResId into parent when none was
     * recycled.
     */
    private View addOrInflateView(Context context, ViewGroup parent, View v) {
        if (v != null) {
            if (null != parent) {
                parent.addView(v);
            }
        } else {
            v = View.inflate(context, layoutResId, parent);

            // View.inflate with a non-null root attaches the new row and returns the root, so the
            // row is taken as the root's last child.
            if (v == parent) {
                v = parent.getChildAt(parent.getChildCount() - 1);
            }
        }
        return v;
    }

    @Override
    public void performItemClick(SearchAssistData data, int itemPos, String type, SearchQuery query) {
    }

    @Override
    public String getItemRankingId(SearchAssistData searchAssistData) {
        // The text doubles as the ranking id, and getDataByRankingId rebuilds an item of type 13
        // from such an id.
        return searchAssistData.getText();
    }

    @Override
    public boolean shouldOverrideInstrumentation(ISuggestContainer container,
                                                 SearchAssistData data, int position, String type){
        return false;
    }

    @Override
    public String getItemI13nId(SearchAssistData searchAssistData) {
        return searchAssistData.getText();
    }

    @Override
    public void prepareDataForDisplay(List<SearchAssistData> list, SearchQuery query){
    }

    @Override
    public SearchAssistData getDataByRankingId(String rankingId){
        // Items rebuilt from a ranking id get type 13, which buildQuery treats as history entries.
        return new SearchAssistData(null, rankingId, 13, null);
    }

    @Override
    public void buildQuery(ISearchAssistData data) {
        SearchAssistData searchAssistData = (SearchAssistData)data;
        int type = searchAssistData.getType();
        // Type 13 items report add history and any other type reports add gossip, both with the
        // position stored by getView.
        if (searchAssistData != null && type == 13) {

            //this is from the history
            if (contentHandler != null) {
                contentHandler.onItemClick(this, searchAssistData.getPosition(), "add history");
            }
        } else {
            if (contentHandler != null) {
                contentHandler.onItemClick(this, searchAssistData.getPosition(), "add gossip");
            }
        }
    }

    /**
     * Called when user click on a item in dropdown
     * @param data The clicked item.
     */
    @Override
    public void onSearchAssistItemClick(ISearchAssistData data) {
        SearchAssistData searchAssistData = (SearchAssistData)data;
        int type = searchAssistData.getType();
        // The clear-history row always reports position 0; every other row reports its stored
        // position with search_query.
        if(type == 14){
            if (contentHandler != null) {
                contentHandler.onItemClick(this, 0, "clear_history");
            }
        } else {
            if (contentHandler != null) {
                contentHandler.onItemClick(this, searchAssistData.getPosition(), "search_query");
            }
        }

    }
}
