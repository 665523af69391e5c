/*
 * Base list adapter for tags: a null item is view type 1, which opens the catalog and cannot be
 * updated or deleted, while real tags are type 0 and are drawn by subclasses through three
 * abstract hooks. When a HomeTask is given, a click first starts its layout animation from the
 * item's position and navigates in the animation's callback, and clicks during an animation are
 * ignored. Deleting the tag with id -1002 deletes all news instead of removing a favorite, and
 * both paths report onRemoveFavorite.
 */
package com.solvarex.appygamer.adapters;

import android.view.View;
import android.view.ViewGroup;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.CatalogActivity;
import com.solvarex.appygamer.FlowActivity;
import com.solvarex.appygamer.GalleryActivity;
import com.solvarex.appygamer.NewsActivity;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.stats.Stats;
import com.solvarex.appygamer.tasks.HomeTask;

public abstract class TagsAdapter extends BaseAdapter<Tag>
{
	HomeTask m_home;
	
	public TagsAdapter(BaseActivity activity, int[] views, HomeTask home)
	{
		super(activity, views, null, Tag.ORDER_BY_NAME);
		m_home = home;
	}
	
	@Override
	public int getItemViewType(int position)
	{
		Tag item = getItem(position);
		return item != null ? 0 : 1;
	}
	
	@Override
	public long getItemId(int position)
	{
		Tag item = getItem(position);
		// Null entries share Long.MIN_VALUE as their id.
		return item != null ? item.id : Long.MIN_VALUE;
	}
	
	@Override
	protected void populateView(int type, View view, Tag item)
	{
		// Layout params are set for both types, but content only for real tags.
		populateLayoutParams(type, view.getLayoutParams(), item);
		
		if (type != 1)
			populateView(view, item);
	}
	
	@Override
	protected void recycleView(int type, View view, Tag item)
	{
		if (type != 1)
			recycleView(view, item);
	}
	
	@Override
	protected void onItemClick(final int type, final View view, final Tag item)
	{
		if (m_home == null)
			onItemClick(type, item);
		else if (!m_home.isAnimating())
			m_home.startLayoutAnimation(getPosition(item), false, new Runnable()
			{
				public void run()
				{
					onItemClick(type, item);
				}
			});
	}
	
	private void onItemClick(int type, Tag item)
	{
		if (type == 1)
			getActivity().startActivity(CatalogActivity.class);
		else
			getActivity().startActivityWithInterstitial(FlowActivity.class, item);
	}
	
	protected void onItemClick(final int type, final View view, final int index, final Tag item, final News media)
	{
		if (m_home == null)
			onItemClick(type, index, item, media);
		else if (!m_home.isAnimating())
			m_home.startLayoutAnimation(getPosition(item), false, new Runnable()
			{
				public void run()
				{
					onItemClick(type, index, item, media);
				}
			});
	}
	
	/**
	 * Tag id -1006 passes position 2, all others 1. Photo galleries open at the given index; other
	 * galleries play the media as video, and non-gallery tags open the news screen, or the flow
	 * screen on tablets, at the media's id, so media must be non-null in those cases.
	 */
	private void onItemClick(int type, int index, Tag item, News media)
	{
		if (type != 1)
		{
			int pos = item.id == -1006 ? 2 : 1;
			
			if (item.isGallery())
				if (item.isPhotos())
					getActivity().startActivity(GalleryActivity.class, item, item.flow, index);
				else
					getActivity().playVideo(media, item, pos);
			else
				getActivity().startActivity(isTablet() ? FlowActivity.class : NewsActivity.class, item, pos, null, -1, media.id);
		}
	}
	
	@Override
	protected void onItemUpdated(int type, View view, Tag item)
	{
		if (type != 1)
			getActivity().updateFavorite(item);
	}
	
	@Override
	protected boolean onItemDeleted(int type, View view, Tag item)
	{
		// Returning false refuses deletion of the type 1 entry.
		if (type == 1)
			return false;
		
		if (item.id != -1002)
		{
			getActivity().removeFavorite(item); Stats.onRemoveFavorite(item);
		}
		else
		{
			getActivity().deleteAllNews(); Stats.onRemoveFavorite(item);
		}
		return true;
	}
	
	protected abstract void populateLayoutParams(int type, ViewGroup.LayoutParams params, Tag item);
	
	protected abstract void populateView(View view, Tag item);
	
	protected abstract void recycleView(View view, Tag item);
}
