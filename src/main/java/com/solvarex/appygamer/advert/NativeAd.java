/*
 * Base class for one native advert. Subclasses fetch ad content for an ad space and report the
 * outcome through notifySuccess or notifyFailure. Those calls hand the result to a loader, and
 * allowCaching decides which kind. request starts a fetch on the UI thread and returns what the
 * loader yields, while prefetch only fills the shared cache.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.content.res.Resources;
import android.ext.app.Activity;
import android.ext.location.LocationManager;
import android.ext.util.Log;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;

import com.solvarex.appygamer.cms.News;

public abstract class NativeAd {
	
	private Context m_context;
	private int     m_id;
	private String 	m_name;
	
	private NativeAds.Loader m_loader = null;
	
	protected NativeAd(Context context, int id, String name) {
		m_context = context.getApplicationContext();
		m_id = id;
		m_name = name;
	}
	
	public Context getContext() { return m_context; }
	public Resources getResources() { return m_context.getResources(); }
	
	public int getId() { return m_id; }
	public String getName() { return m_name; }
	
	public Location getLocation() {
		return LocationManager.getLocation(getContext());
	}
	
	public boolean allowCaching() { return false; }
	public boolean isExpired( long timestamp ) { return false; }
	
	public abstract String getIconUrl();
	public abstract String getTitle();
	public abstract String getSummary();
	public abstract String getDescription();	
	public abstract String getImageUrl();
	public abstract float  getRating();
	public abstract String getAction();
	
	public abstract String   getInformationMessage();
	public abstract Drawable getInformationIcon();
	public abstract String   getInformationUrl();
	
	private View[] m_actions;
	private View   m_view;
	/**
	 * Only one view is bound at a time, so any earlier binding is released before the new one is
	 * registered.
	 */
	void _registerView( View view, View[] actions ) {
		if ( m_view != null ) _unregisterView( m_view );
		registerView( view, actions );
		m_view = view;
		m_actions = actions;
	}	
	protected abstract void registerView( View view, View[] actions );
	/**
	 * A view other than the bound one is ignored, so a stale caller cannot release a newer
	 * binding.
	 */
	void _unregisterView( View view ) {
		if ( m_view == view ) {
			unregisterView( m_view, m_actions );
			m_view = null;
			m_actions = null;
		}
	}	
	protected abstract void unregisterView( View view, View[] actions );
	
	private void load( Activity activity, final String adSpaceId ) {
		// The loader is set before the subclass load is posted, because notifySuccess and
		// notifyFailure write to it.
		m_loader = NativeAds.getLoader( this, adSpaceId );
		activity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				try {
					load( adSpaceId );
				} catch ( Throwable t ) {
					Log.e( t ); 
					// A throw from the subclass counts as a failure, so a waiting request still
					// receives a result.
					notifyFailure();
				}
			}
		} );
	}
	
	public void prefetch( Activity activity, String adSpaceId ) {
		// Without caching, the result would go to a blocking loader that nothing reads, so
		// prefetch does nothing.
		if ( allowCaching() ) load( activity, adSpaceId );
	}
	
	protected abstract void load( String adSpaceId );
	
	private long m_start = 0;
	public News request( Activity activity, String adSpaceId ) {
		m_start = System.currentTimeMillis();
		load( activity, adSpaceId );
		// With a blocking loader this waits until the subclass reports. With caching it returns an
		// earlier queued ad, or null, right away.
		return m_loader.getResult();
	}
	
	public int getRequestTime() { return (int) (System.currentTimeMillis() - m_start); }
	
	protected void notifySuccess() {
		m_loader.setResult( this );
	}
	
	protected void notifyFailure() {
		m_loader.setResult( null );
	}
	
	public void destroy() {}
	
	@Override
	protected void finalize() throws Throwable {
		destroy();
		super.finalize();
	}
	
}
