/*
 * Temporarily replaces the feed adapter of a list (type 0) or a workspace (any other type) with a
 * TrendingAdapter that shows top tags. The replaced FlowListAdapter, and in workspace mode the
 * static view, are stored so that reset can reinstall them. The background step fetches top tags,
 * keeps at most 10 for tag id -1021, and publishes them; on failure it publishes an empty list and
 * rethrows. m_first limits the base pre/post hooks to the first run.
 */
package com.solvarex.appygamer.tasks;

import android.ext.widget.ListView;
import android.ext.widget.Workspace;
import android.view.View;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.adapters.FlowListAdapter;
import com.solvarex.appygamer.adapters.TrendingAdapter;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Tag;

import java.util.ArrayList;

public class TrendingTask extends BaseTask<ArrayList<Tag>> {
    
    private Tag m_tag;
    private TrendingAdapter m_adapter;

    private ListView m_list;
    /**
     * Adapter that was shown before this task; reset reinstalls it. Its empty view is taken away
     * while the trending adapter owns the no-news view.
     */
    private FlowListAdapter m_backup;
    
    private Workspace m_workspace;
    /**
     * Workspace static view, removed while trending tags are shown and put back by reset.
     */
    private View m_static;

    private boolean m_first = true;

    public TrendingTask(BaseActivity activity, Tag tag, int type) {
        super(activity);
        m_tag = tag;
        
        if (type == 0) {
            TrendingAdapter adapter = new TrendingAdapter(activity, tag, type);
            adapter.setEmptyView(activity.findViewById(R.id.no_news));
            m_adapter = adapter;
            
            m_list = (ListView) activity.findViewById(R.id.list);
            m_backup = (FlowListAdapter) m_list.getAdapter();
            m_list.setAdapter(adapter);
            m_list.setOnItemClickListener(adapter);
            m_list.setOnItemLongClickListener(adapter);
            m_backup.setEmptyView(null);

        } else {
            TrendingAdapter adapter = new TrendingAdapter(activity, tag, type);
            adapter.setEmptyView(activity.findViewById(R.id.no_news));
            m_adapter = adapter;

            m_workspace = (Workspace) activity.findViewById(R.id.workspace);
            m_backup = (FlowListAdapter) m_workspace.getAdapter();
            m_static = m_workspace.getStaticView();
            // The page-change listener is detached here. reset reattaches the activity cast to
            // FlowActivity, so workspace mode needs that activity type.
            m_workspace.setOnPageChangeListener(null);
            m_workspace.setCurrentPage(0);
            m_workspace.setAdapter(adapter);
            m_workspace.setStaticView(null);
            m_workspace.setOnItemClickListener(adapter);
            m_workspace.setOnItemLongClickListener(adapter);
            m_workspace.setOnVisibilityChangeListener(null);
            m_backup.setEmptyView(null);
        }
    }

    /**
     * Reinstalls the saved adapter, listeners and empty view, and sets m_first so that a later run
     * acts as a first load again.
     */
    public void reset() {
        cancel();

        if (m_list != null) {
            m_list.setAdapter(m_backup);
            m_list.setOnItemClickListener(m_backup);
            m_list.setOnItemLongClickListener(m_backup);
            m_backup.setEmptyView(m_adapter.getEmptyView());
        } else {
            m_workspace.setAdapter(m_backup);
            m_workspace.setStaticView(m_static);
            m_workspace.setOnItemClickListener(m_backup);
            m_workspace.setOnItemLongClickListener(m_backup);
            m_workspace.setOnVisibilityChangeListener(m_backup);
            m_workspace.setCurrentPage(0);
            m_workspace.setOnPageChangeListener((FlowActivity) getActivity());
            m_backup.setEmptyView(m_adapter.getEmptyView());
        }

        m_first = true;
    }
    
    @Override
    protected void onPreExecute() {
        if (m_first) {
            // Hides the no-news view during the first load, before any data has arrived.
            View view = m_adapter.getEmptyView();
            if (view != null)  
                view.setVisibility(View.GONE);
            super.onPreExecute();
        }
    }

    @Override
    protected void doInBackground() throws Exception {
        try {
            // Tag id -1021 limits the list to 10; any other tag keeps all results. For example, 14
            // fetched tags are cut from the end down to 10.
            int quantity = (m_tag.id == -1021) ? 10 : Integer.MAX_VALUE;
            final ArrayList<Tag> tags = API.getTopTags(getContext(), 8);
            while (tags.size() > quantity)
                tags.remove(tags.size() - 1);
            publishProgress(tags);
        } catch (Exception e) {
            // Publishing an empty list clears the adapter through onProgressUpdate before the
            // exception is rethrown.
            publishProgress(new ArrayList<Tag>());
            throw e;
        }
    }
    
    @Override
    protected void onProgressUpdate(ArrayList<Tag> tags) {
        // Each update replaces the contents rather than appending, so repeated runs do not stack
        // duplicates.
        m_adapter.clear();
        m_adapter.addAll(tags);
    }

    @Override
    protected void onPostExecute() {
        if (m_first) {
            super.onPostExecute();
            m_first = false;
        }
    }
    
    /**
     * Re-sorts only after the first load has finished.
     */
    public void touch() {
        if (!m_first) {
            m_adapter.sort();
        }
    }
    
    public void recycle() {
        if (m_list != null)
            m_list.recycle();
        if (m_workspace != null)
            m_workspace.recycle();
    }
    
    /**
     * Only cancels the run; reset is what puts the original adapter back.
     */
    public void destroy() {
        cancel();
    }

}
