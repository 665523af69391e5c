/*
 * Registry and plumbing for native adverts. It maps numeric ids to NativeAd classes, builds them
 * by reflection, and turns a loaded ad into a News item whose ad field points back to it. The
 * static helpers read ad data through a News and return 0, null or nothing when it has no ad.
 * Loaders carry a result from an ad's load to its requester. They use either a per-request
 * blocking queue or a cache queue shared per id and ad space.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.ext.util.Log;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.News;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class NativeAds {

	/**
	 * Each class needs a public constructor that takes a Context, because createNativeAd looks
	 * that constructor up.
	 */
	private static final SparseArray<Class> CLASSES = new SparseArray<Class>();
	static {
		CLASSES.put( 1, GoogleNativeAd.AdMob.class );
		CLASSES.put( 40, GoogleNativeAd.DoubleClick.class );
		CLASSES.put( 46, FacebookNativeAd.class );
		CLASSES.put( 51, YahooNativeAd.class );		
	}
	
	static int[] getAvailableIds() {
		int[] ids = new int[CLASSES.size()];
		// SparseArray keeps its keys sorted, so the ids come out ascending: 1, 40, 46, 51.
		for ( int i = 0; i < ids.length; i++ ) ids[i] = CLASSES.keyAt( i );
		return ids;
	}
	
	static String getName( int id ) {
		Class clazz = CLASSES.get( id );
		// For example, FacebookNativeAd gives Facebook. An unknown id makes get return null, and
		// this line then throws.
		return clazz.getSimpleName().replace( "NativeAd", "" );
	}
	
	public static NativeAd createNativeAd( Context context, int id ) { 
		NativeAd ad = null;
		try {
			Class clazz = CLASSES.get( id );
			if ( clazz == null ) throw new RuntimeException( "Unknown advert ID " + id );
			Constructor constructor = clazz.getConstructor( Context.class );
			ad = (NativeAd) constructor.newInstance( context ); 
		} catch ( Throwable t ) { Log.e( t ); }
		return ad;
	}
	
	public static String[] getDefaultParams( Context context, int id ) {
		String[] params = new String[2];
		try {
			Class clazz = CLASSES.get( id );
			if ( clazz == null ) throw new RuntimeException( "Unknown advert ID " + id );
			// This needs a public static getDefaultParams taking only a String[], invoked with a
			// null receiver. If it is absent, both entries stay null.
			Method method = clazz.getMethod( "getDefaultParams", new Class[] { String[].class } );
			method.invoke( null, (Object) params );
		} catch ( Throwable t ) { Log.e( t ); }
		return params;
	}	
	
	public static int getBackgroundColor( Context context, boolean inverse ) {
		return context.getResources().getColor( !inverse ? R.color.native_background : R.color.native_background_inverse );
	}
	
	public static float getRating( News news ) { return news.ad != null ? news.ad.getRating() : 0; }
	public static String getAction( News news ) { return news.ad != null ? news.ad.getAction() : null; }
	
	public static void registerView( News news, View view, View[] actions ) { 
		if ( news.ad != null ) news.ad._registerView( view, actions );
	}
	public static void unregisterView( News news, View view ) { if ( news.ad != null ) news.ad._unregisterView( view ); }

	public static String getInformationMessage( News news ) { return news.ad != null ? news.ad.getInformationMessage() : null; }
	public static Drawable getInformationIcon( News news ) { return news.ad != null ? news.ad.getInformationIcon() : null ; }
	
	public static void showInformation( News news ) { 
		String url = news.ad != null ? news.ad.getInformationUrl() : null;
		if ( url != null ) BaseActivity.openBrowser( news.ad.getContext(), url, null );
	}
	
	// cached ads, keyed by "<id>|<adSpaceId>"
	private static final HashMap<String, Queue<News>> QUEUES = new HashMap<String, Queue<News>>();
		
	/**
	 * Get-or-create runs under the map lock. The queues themselves are concurrent, so offer and
	 * poll need no lock.
	 */
	private static Queue<News> getQueue( int id, String adSpaceId ) {
		synchronized ( QUEUES ) {
			String key = id + "|" + adSpaceId;
			Queue<News> queue = QUEUES.get( key );
			if ( queue == null ) {
				queue = new ConcurrentLinkedQueue<News>();
				QUEUES.put( key, queue );
			}
			return queue;
		}
	}
	
	/**
	 * Loaders that already hold a queue keep using it; only later lookups get fresh queues.
	 */
	public static void clear() {
		synchronized ( QUEUES ) {
			QUEUES.clear();
		}
	}
	
	private static News makeNews( NativeAd ad ) {
		News news = News.makeNews( 
			99, 
			ad.getTitle(), 
			ad.getDescription(), 
			"<p>" + ad.getSummary() + "</p>", 
			ad.getImageUrl(), 
			null
		);
		news.editoType = 9;
		news.provIcon = ad.getIconUrl();
		// The helpers and loaders read this back-reference.
		news.ad = ad;
		return news;
	}
	
	interface Loader {
		void setResult( NativeAd ad );
		News getResult();
	}

	private static class BlockingLoader implements Loader {
		/**
		 * This sentinel marks failure, because LinkedBlockingQueue rejects null elements; it is
		 * compared by identity.
		 */
		private static final News NULL = News.makeNews( 0, null, null, null, null, null );
		
		private BlockingQueue<News> m_queue = new LinkedBlockingQueue<News>(); 
		
		public void setResult( NativeAd ad ) {
			try {
				if ( ad != null ) m_queue.put( makeNews( ad ) );
				else m_queue.put( NULL );
			} catch ( InterruptedException e ) {}		
		}
		
		public News getResult() {
			try {
				// take blocks until setResult is called, and an interrupt yields null like a
				// failure.
				News news = m_queue.take();
				if ( news != NULL ) return news;
			} catch ( InterruptedException e ) {}
			return null;
		}
	}
	
	private static class CachedLoader implements Loader {
		
		private Queue<News> m_queue;
		
		public CachedLoader( NativeAd ad, String adSpaceId ) {
			m_queue = getQueue( ad.getId(), adSpaceId );
		}
		
		public void setResult( NativeAd ad ) {
			// Failures are dropped, so the queue is unchanged.
			if ( ad != null ) m_queue.offer( makeNews( ad ) );
		}
		
		public News getResult() {
			News news;
			NativeAd ad;
			do {
				news = m_queue.poll();
				if ( news == null ) break;
				ad = news.ad;
			} while ( ad.isExpired( news.pubDate ) );
			return news;
		}
	}

	static Loader getLoader( NativeAd ad, String adSpaceId ) {
		// Caching ads share a queue across requests, while the others get a fresh queue per
		// request.
		return ad.allowCaching() ?
			new CachedLoader( ad, adSpaceId ) :
			new BlockingLoader()
		;
	}

}
