/*
 * Loads the home screen's tag tiles into either a draggable grid (type 0) or a paged workspace
 * (type 1), both fed by one TagsGridAdapter ordered by tag position. The background step asks the
 * API for home tags built from the activity's favorites and publishes them. If that fails, it
 * publishes a copy of the favorites and rethrows. onProgressUpdate merges the published list into
 * the adapter, drops tags that are no longer favorites and pushes each tag back to the activity.
 * m_first separates the first load (views hidden, then slid in, base pre/post hooks run) from
 * later pull-to-refresh runs, which onRefresh refuses until the first load ends.
 */
package com.solvarex.appygamer.tasks;

import android.ext.view.animation.SimpleAnimationListener;
import android.ext.view.animation.TranslateAnimationEx;
import android.ext.widget.GridLayout;
import android.ext.widget.GridView;
import android.ext.widget.Workspace;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.HomeActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.adapters.BaseAdapter;
import com.solvarex.appygamer.adapters.TagsGridAdapter;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Tag;

import java.util.ArrayList;

public class HomeTask extends BaseTask<ArrayList<Tag>> implements SwipeRefreshLayout.OnRefreshListener, BaseActivity.TagsObserver {
    
    private BaseAdapter<Tag> m_adapter;
    private Workspace m_workspace;
    private GridView m_grid;
    
    /**
     * Stays true until the first run's onPostExecute. While it is true, the base pre/post hooks
     * run, the saved-news tile is added, the views are animated in, and refresh requests are
     * rejected.
     */
    private boolean m_first = true;
    private boolean m_refreshing;
    /**
     * Wall-clock time at which the last scheduled layout animation ends; isAnimating compares the
     * current time against it.
     */
    private long m_time = 0;
    
    /**
     * Taken from the activity on the first getRefreshableView call and shared by every view
     * registered here.
     */
    private android.ext.widget.SwipeRefreshLayout m_refresh;

    public HomeTask(HomeActivity activity, ArrayList<Tag> tags, int type) {
        super(activity);

        if (type == 0) {
            TagsGridAdapter adapter = new TagsGridAdapter(activity, this, type);
            adapter.setComparator(new Tag.ORDER_BY_POSITION(activity));
            m_adapter = adapter;

            final int spacing = adapter.getSpacing();
            m_grid = (GridView) getRefreshableView(R.id.grid_);
            m_grid.setAdapter(adapter);
            m_grid.setNumColumns(adapter.getNumColumns());
            m_grid.setColumnWidth(adapter.getColumnWidth());
            m_grid.setRowHeight(adapter.getRowHeight());
            m_grid.setHorizontalSpacing(spacing);
            m_grid.setVerticalSpacing(spacing);
            // Padding equal to the spacing makes the outer margin match the gap between cells.
            m_grid.setPadding(spacing, spacing, spacing, spacing);
            m_grid.setDragEnabled(true);
            m_grid.setOnItemClickListener(adapter);
            m_grid.setOnItemUpdatedListener(adapter);
            m_grid.setOnItemDeletedListener(adapter);
            m_grid.setVisibility(View.VISIBLE);

        } else if (type == 1) {
            TagsGridAdapter adapter = new TagsGridAdapter(activity, this, type);
            adapter.setComparator(new Tag.ORDER_BY_POSITION(activity));
            m_adapter = adapter;

            final int spacing = adapter.getSpacing();
            m_workspace = (Workspace) getRefreshableView(R.id.workspace_);
            m_workspace.setAdapter(adapter);
            m_workspace.setColumnCount(adapter.getNumColumns());
            m_workspace.setRowCount(adapter.getNumRows());
            m_workspace.setColumnWidth(adapter.getColumnWidth());
            m_workspace.setRowHeight(adapter.getRowHeight());
            m_workspace.setHorizontalSpacing(spacing);
            m_workspace.setVerticalSpacing(spacing);
            m_workspace.setDragEnabled(true);
            m_workspace.setOnItemClickListener(adapter);
            m_workspace.setOnItemUpdatedListener(adapter);
            m_workspace.setOnItemDeletedListener(adapter);
            m_workspace.setVisibility(View.VISIBLE);
        }

        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.layout);
        activity.fitsActionBarOverlay(layout, true, R.id.hover, R.id.more);

        // Tags supplied up front mean the screen already has data, so m_first is cleared first:
        // the run then skips hiding the views, the saved-news tile and the slide-in animation.
        if (tags != null) {
            m_first = false;
            execute(tags);
        }
    }
    
    /**
     * Puts the task back into first-load state so the next run hides the views, rebuilds from an
     * empty adapter and animates again.
     */
    public void reset() {
        cancel();
        m_adapter.clear();
        m_first = true;
        execute();
    }
    
    /**
     * A trailing null entry is not counted; for example, 5 items whose last is null give 4.
     */
    public int getCount() {
        int last = m_adapter.getCount();
        if (last > 0 && m_adapter.getItem(last - 1) == null) {
            --last;
        }
        return last;
    }
    
    public ArrayList<Tag> getItems() {
        return m_adapter.getAllItems();
    }
    
    private boolean hasSavedNews() {
        return getActivity().getSavedNews().size() > 0;
    }

    @Override
    protected void onPreExecute() {
        if (m_first) {
            if (m_grid != null)
                m_grid.setVisibility(View.INVISIBLE);
            if (m_workspace != null)
                m_workspace.setVisibility(View.INVISIBLE);
            super.onPreExecute();
        }
    }

    @Override
    protected void doInBackground() throws Exception {
        // Read before the try so that the catch block can still publish the favorites as a
        // fallback.
        final ArrayList<Tag> favorites = getActivity().getFavorites(true);
        try {
            final ArrayList<Tag> tags = API.getHome(getContext(), favorites, 3, getActivity().hasCounters());
            publishProgress(tags);
        } catch (Exception e) {
            // Publishes a copy of the favorites so the grid still shows them, then rethrows so the
            // failure still propagates.
            publishProgress(new ArrayList<Tag>(favorites));
            throw e;
        }
    }
    
    @Override
    protected void onProgressUpdate(ArrayList<Tag> tags) {
        // Change notifications are held off so the adds and removals below cause one
        // notifyDataSetChanged instead of one per change.
        m_adapter.setNotifyOnChange(false);
        
        if (tags != null)
            m_adapter.addAll(tags);
        
        if (m_first) {
            final Tag tag = getActivity().getFakeFavorite(-1002);
            if (hasSavedNews()) m_adapter.add(tag);
        }
        
        // Non-favorite tags are gathered into a separate list and removed afterwards, not while
        // iterating getItems. Null entries are kept.
        final ArrayList<Tag> tmp = new ArrayList<Tag>();
        for (Tag tag : getItems()) {
            if (tag != null && !getActivity().isFavorite(tag))
                tmp.add(tag);
        }
        
        m_adapter.removeAll(tmp);
        
        // Scan-tag updating is switched off during the per-tag loop, switched back on, and then
        // updateScanTag is called once after the loop.
        getActivity().setUpdateScanTag(false);

        if (tags != null) {
            for (Tag tag : tags) {
                if (tag != null)
                    getActivity().updateFavorite(tag);
            }
        }

        getActivity().setUpdateScanTag(true);
        getActivity().updateScanTag();

        if (tags != null)
            m_adapter.notifyDataSetChanged();
        
        m_adapter.setNotifyOnChange(true);
        
        // On the first load the views hidden in onPreExecute are shown again and slide in starting
        // at index 0.
        if (m_first) {
            if (m_grid != null)
                m_grid.setVisibility(View.VISIBLE);
            if (m_workspace != null)
                m_workspace.setVisibility(View.VISIBLE);
            startLayoutAnimation(0, true, null);
        }
    }
    
    @Override
    protected void onPostExecute() {
        if (m_first) {
            super.onPostExecute();
            m_first = false;
        }

        // Stops the spinner that onRefresh started. A first-load run never sets m_refreshing.
        if (m_refreshing) {
            m_refresh.setRefreshing(false);
            m_refreshing = false;
        }
    }
    
    /**
     * With in=true, each item moves from one screen width to the right to its place while fading
     * from alpha 0 to 1. With in=false, it moves one screen width to the left while fading from 1
     * to 0. Both take 300 ms, and fill-after keeps the end state.
     */
    public void startLayoutAnimation(int index, boolean in, final Runnable next) {
        final float startDecal = (in ? +1 : 0);
        final float endDecal = (in ? 0 : -1);
        final float startAlpha = (in ? 0 : 1);
        final float endAlpha = 1 - startAlpha;

        Animation anim = new TranslateAnimationEx(TranslateAnimationEx.RELATIVE_TO_SCREEN, startDecal, TranslateAnimationEx.RELATIVE_TO_SCREEN, endDecal, Animation.ABSOLUTE,
                0, Animation.ABSOLUTE, 0, startAlpha, endAlpha);
        anim.setDuration(300L);
        anim.setFillAfter(true);

        // With 4 columns, modulo is 5, so index 0 passes 5000 and index 2 passes 4998 to the
        // controller.
        int modulo = ((TagsGridAdapter) m_adapter).getNumColumns() + 1;
        final GridLayout.GridLayoutAnimationController controller = new GridLayout.GridLayoutAnimationController(anim, 0.25f,
                (modulo * 1000) - index, modulo);

        // When the animation ends, visibility follows the end alpha: visible after an
        // in-animation, invisible after an out-animation. The optional next callback runs only
        // after that.
        final Animation.AnimationListener listener = new SimpleAnimationListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                if (m_grid != null)
                    m_grid.setVisibility((endAlpha == 1) ? View.VISIBLE : View.INVISIBLE);
                if (m_workspace != null)
                    m_workspace.setVisibility((endAlpha == 1) ? View.VISIBLE : View.INVISIBLE);
                if (next != null)
                    next.run();
            }
        };
        
        // The same controller and listener are set on whichever of the two views exists.
        if (m_grid != null) {
            m_grid.setLayoutAnimation(controller);
            m_grid.setLayoutAnimationListener(listener);
            m_grid.scheduleLayoutAnimation();
        }
        
        if (m_workspace != null) {
            m_workspace.setLayoutAnimation(controller);
            m_workspace.setLayoutAnimationListener(listener);
            m_workspace.scheduleLayoutAnimation();
        }
        
        // isAnimating reports true until the controller's full duration has elapsed from this
        // call.
        m_time = System.currentTimeMillis() + controller.getDuration();
    }
    
    public boolean isAnimating() {
        return System.currentTimeMillis() < m_time;
    }
    
    /**
     * After the first load, shows the views again and re-sorts the adapter so its order follows
     * the comparator.
     */
    public void touch() {
        if (!m_first) {
            if (m_grid != null)
                m_grid.setVisibility(View.VISIBLE);
            if (m_workspace != null)
                m_workspace.setVisibility(View.VISIBLE);
            m_adapter.sort();
        }
    }
    
    public void recycle() {
        if (m_grid != null)
            m_grid.recycle();
        if (m_workspace != null)
            m_workspace.recycle();
    }

    @Override
    public void onTagAdded(Tag tag) {
        m_adapter.add(tag);
    }
    
    /**
     * Re-adds only tags already in the adapter; updates for tags that are not shown are ignored.
     */
    @Override
    public void onTagUpdated(Tag tag) {
        if (m_adapter.getPosition(tag) != -1)
            m_adapter.add(tag);
    }

    @Override
    public void onTagRemoved(Tag tag) {
        m_adapter.remove(tag);
    }

    @Override
    public void onTagsReset() {
        // Ignores
    }

    /**
     * A refresh during the first load is refused and its spinner is stopped at once.
     */
    @Override
    public void onRefresh() {
        if (!m_first) {
            m_refreshing = true;
            refresh(true);
        } else {
            m_refresh.setRefreshing(false);
        }
    }
    
    /**
     * Registers the view with the shared refresh layout using this task as the listener. A missing
     * view is not registered and is returned as null.
     */
    private View getRefreshableView(int resourceId) {
        if (m_refresh == null)
            m_refresh = getActivity().getRefreshLayout();
        View refreshableView = getActivity().findViewById(resourceId);
        if (refreshableView != null)
            m_refresh.addRefreshableView(refreshableView, this);
        return refreshableView;
    }
    
    /**
     * Iterates over a clone because removing views changes the layout's list. Only views whose
     * context is this activity are removed.
     */
    public void destroy() {
        cancel();
        
        for (View view : (ArrayList<View>) m_refresh.getRefreshableViews().clone()) {
            if (view.getContext() == getActivity()) {
                m_refresh.removeRefreshableView(view);
            }
        }
    }
 
}
