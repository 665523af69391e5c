/*
 * A News adapter for feed screens driven by a FlowTask: it orders items by date and picks view
 * types from the layout mode and each item's fields. It records the lowest and highest positions
 * bound so far as a viewed range, and filtering drops items whose visible flag is false. The
 * null-item row (type 0) asks the task for more items when it is bound, when it becomes visible in
 * gallery mode, or when the last workspace page is reached. Clicks open a gallery, the video
 * player or a news reader and then cancel the task; long clicks share an item or, on one tag,
 * confirm its deletion.
 */
package com.solvarex.appygamer.adapters;

import android.ext.widget.GridView;
import android.ext.widget.Workspace;
import android.view.View;
import android.view.ViewGroup;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.GalleryActivity;
import com.solvarex.appygamer.NewsActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.ShareActivity;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tagnav.TagNav;
import com.solvarex.appygamer.tasks.FlowTask;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class FlowAdapter
	extends BaseAdapter<News>
	implements GridView.OnVisibilityChangeListener, Workspace.OnPageChangeListener, Workspace.OnVisibilityChangeListener {

	FlowTask m_flow;

	private Tag     m_tag;
	private int     m_min;
	private int     m_max;
	private boolean m_list;
	private boolean m_gallery;
	private boolean m_mag;

	/**
	 * Mode 0 means list layout, but only on non-tablets, 2 means gallery and 3 means mag; any
	 * other mode, such as 1, leaves all three false, so every non-null item gets type 1.
	 */
	public FlowAdapter(BaseActivity activity, int[] resources, FlowTask flow, int mode) {
		super(activity, resources, null, News.ORDER_BY_DATE);

		m_flow = flow;
		m_tag = flow.getTag();
		m_list = mode == 0 && !isTablet();
		m_gallery = mode == 2;
		m_mag = mode == 3;
		
		resetItemsViewed();
	}
	
	public void resetItemsViewed() {
		// A value of -1 means no item view has been bound since the last reset.
		m_max = m_min = -1;
	}
	
	public int getNbItemsViewed() {
		// For example, if positions 3 to 7 were bound, this returns 7 - 3 + 1 = 5, and
		// getMaxItemsViewed returns 8.
		return m_min != -1 ? m_max - m_min + 1 : 0;
	}
	
	public int getMaxItemsViewed() {
		return m_max != -1 ? m_max + 1 : 0;
	}
	
    @Override
	protected ArrayList<News> performFiltering(CharSequence prefix, ArrayList<News> flow) {
    	ArrayList<News> results = new ArrayList<News>();
		for (News news : flow) {
			if (news.visible) {
				results.add(news);
			}
		}
		return results;
	}
	
    @Override
	protected void performSort(ArrayList<News> flow, Comparator<News> comp) {
		NewsAdapter.sort(flow, comp);
	}
	
    /**
     * Section items are type 1, and editorial or video items are 2 at position 0 and 3 elsewhere.
     * Other items depend on the tag id: for -1014 with TagNav enabled and trained, a score of at
     * least .175 gives 3 (for example, 0.2 gives 3 and 0.1 gives 1); for -1020, position 0 gives 2
     * and other positions give 1; every other tag gives 1.
     */
    private int getListItemViewType(News news, int position) {
		int type = 2;
		
		if (news.section != null) {
			type = 1;
		}
		else {
			if (news.editoType != 0) {
				type = position == 0 ? 2 : 3;
			}
			else {
				if (news.isVideo()) {
					type = position == 0 ? 2 : 3;
				}
				else {
		            if (m_tag.id == -1014 && TagNav.isEnabled(getContext()) && TagNav.isTrained(getContext())) {
		                double score = TagNav.getScore(getContext(), news);
		                type = score >= .175 ? 3 : 1;
		            }
		            else if (m_tag.id == -1020) {
		            	type = position == 0 ? 2 : 1;
		            }
		            else {
		            	type = 1;
		            }
				}
			}
		}
	
		return type;
    }
    
    @Override
    public int getItemViewType(int position) {
		
		News news = getItem(position);
		// A null item is the type 0 row; outside list mode every real item is type 1.
		return news != null ? (m_list ? getListItemViewType(news, position) : 1) : 0;
	}

    @Override
	public long getItemId(int position) {
		News news = getItem(position);
		// The null row gets Long.MIN_VALUE so that its id cannot collide with a news id.
		return news != null ? news.id : Long.MIN_VALUE;
	}
	
    @Override
    protected void populateView(int type, View view, int position, News news) {
    	populateLayoutParams(type, view.getLayoutParams(), position, news);
    	
    	if (type == 0) {
    		// In list mode, binding the type 0 row requests more items; in gallery and mag modes
    		// this is skipped, and gallery mode makes the request from onVisibilityChanged
    		// instead.
    		if (!m_gallery && !m_mag) m_flow.update(true);
    	}
    	else {
    		// The viewed range only widens as views are bound; it shrinks only through
    		// resetItemsViewed.
    		if (m_min == -1 || position < m_min) {
    			m_min = position;
    		}
    		if (m_max == -1 || position > m_max) {
    			m_max = position;
    		}
    		
    		// In gallery and mag modes, content is bound and recycled from onVisibilityChanged
    		// rather than here.
    		if (!m_gallery && !m_mag) {
    			populateView(view, position, news);
    		}
    		
    		updateScrim(view);
    	}
    }
    
    protected abstract void populateLayoutParams(int type, ViewGroup.LayoutParams lp, int position, News news);
    
    protected abstract void populateView(View view, int position, News news);
    
    @Override
    protected void recycleView(int type, View view, int position, News news) {
    	// The type 0 row has no subclass content to release.
    	if (type != 0) {
    		recycleView(view, position, news);
		}
    }
    
    protected abstract void recycleView(View view, int position, News news);
    
    protected void onItemClick(int type, View view, News news) {
    	// The type 0 row and native ads do nothing when clicked; _index is the task's index and
    	// index is the item's position in the adapter.
    	if (type != 0 && !news.isNativeAd()) {
    		Tag tag = m_flow.getTag();
    		int _index = m_flow.getIndex();
			ArrayList<News> flow = getItems();
			int index = getPosition(news);
			if (m_tag.isGallery()) {
				if (m_tag.isPhotos()) {
					getActivity().startActivity(GalleryActivity.class, tag, flow, index);
				}
				else {
					getActivity().playVideo(news, tag, _index);
				}
			}
			else {
				// This branch casts the host to FlowActivity, so non-gallery tags need that
				// activity; when it already shows news, only its current index moves.
				if (((FlowActivity) getActivity()).isNews()) {
					((FlowActivity) getActivity()).setCurrentIndex(index);
				}
				else {
					Class clazz = isTablet() ? FlowActivity.class : NewsActivity.class;
					getActivity().startActivity(clazz, tag, _index, flow, index);
				}
			}
			// The task is cancelled after every click that navigates.
			m_flow.cancel();
		}
    }
    
    protected boolean onItemLongClick(int type, View view, final News news) {
    	if (type == 0) {
            return false;
        }
    	
        // On tag -1002, a long press asks for confirmation and then deletes; on any other tag it
        // opens sharing only for shareable items. Either way it returns true, so the press is
        // consumed.
        if (m_tag.id != -1002) {
            if (news.isShareable(m_tag)) {
                getActivity().startActivity(ShareActivity.class, news);
            }
        }
        else {
            getActivity().showConfirmationMessage(getString(R.string.ask_delete_news), new Runnable() {
                @Override
                public void run() {
                	Stats.onDeleteNews(news);
                    getActivity().deleteNews(news);
                }
            });
        }
        return true;
    }
	
    // Events

	@Override
	public void onVisibilityChanged(View parent, int visibility) {
		// This relies on the parent view's tag holding the News it shows.
		News news = (News) parent.getTag();
		int index = getPosition(news);
		int type = getItemViewType(index);
		
    	if (type == 0) {
    		if (m_gallery && visibility == View.VISIBLE) {
    			m_flow.update(true);
    		}
    	}
    	else {
			if (visibility == View.VISIBLE) {
				populateView(parent, index, news);
			} else {
				recycleView(parent, index, news);
			}
		}
	}

	@Override
	public void onPageChanged(Workspace parent, int index) {
		// More items are requested only on the last page and only while the list still holds a
		// null item.
		if (index == parent.getPageCount() - 1 && getPosition(null) != -1) {
			m_flow.update(true);
		}
	}

}
