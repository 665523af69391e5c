/*
 * Adapts Millennial Media to AdvertView in banner or fullscreen mode. Each refresh creates a new
 * MMAdView with no automatic refresh. In banner mode it calls callForAd, and MMAdReturned swaps
 * the new view into the layout on the UI thread before reporting success. In fullscreen mode it
 * calls fetch, and MMAdCachingCompleted displays the ad and reports the result. getView returns
 * null in fullscreen mode, since nothing is placed in the layout. detach and failure both empty
 * the layout and clear listeners, so old ad views stop calling back.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.content.Context;
import android.ext.support.ViewCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.millennialmedia.android.MMAdView;
import com.solvarex.appygamer.location.Locator;

import java.util.Hashtable;

@SuppressWarnings("deprecation")
public class MillennialAdvertView extends AdvertView implements MMAdView.MMAdListener {
	
	private static final String LOG = "MillennialMediaSDK";
	public static final String DEFAULT_BANNER_PHONE_APID = "91528";
	public static final String DEFAULT_BANNER_TABLET_APID = "91784";
	public static final String DEFAULT_INTERSTITIAL_PHONE_APID = "91776";
	public static final String DEFAULT_INTERSTITIAL_TABLET_APID = "91785";
	/**
	 * Being static, the counter gives ids that are unique across all instances; it goes up once
	 * per banner refresh.
	 */
	private static int DEFAULT_VIEWID = 1897808289; // Incremented to give each banner view its own id
	
	private Activity m_activity;
	private FrameLayout m_layout;
	private boolean m_fullScreen;

	public MillennialAdvertView(Activity activity, boolean fullScreen) {
		super(7, "Millennial");
		m_activity = activity;
		m_layout = new FrameLayout(m_activity);
		m_fullScreen = fullScreen;
	}
	
	/**
	 * The second parameter is always null because refreshImpl never reads it.
	 */
	public static void getDefaultParams(String[] params, boolean fullScreen) {
		if (fullScreen) {
			params[0] = DEFAULT_INTERSTITIAL_PHONE_APID;
			params[1] = null;
		} else {
			params[0] = DEFAULT_BANNER_PHONE_APID;
			params[1] = null;
		}
	}
	
	@Override
	public boolean isOverlay() {
		return true;
	}
	
	@Override
	protected View getView() {
		return m_fullScreen ? null : m_layout;
	}
	
	/**
	 * A screen counts as a tablet only when both sides are at least 728 px. For example, 800x1280
	 * gives 728x90, and 480x800 gives 480x60.
	 */
	private Hashtable<String, String> createMetaData(Context context) {
		Hashtable<String, String> metaData = new Hashtable<String, String>();
		
		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		final boolean tablet = metrics.widthPixels >= 728 && metrics.heightPixels >= 728;
		if (tablet) {
			metaData.put("width", "728");
			metaData.put("height", "90");
		} else {
			metaData.put("width", "480");
			metaData.put("height", "60");
		}

		return metaData;
	}

	@Override
	protected void refreshImpl(String apId, String fields) {
		final String type = m_fullScreen ? "MMFullScreenAdLaunch" : "MMBannerAdBottom";
		final MMAdView adview = new MMAdView(m_activity, apId, type, -1); // -1: no automatic refresh
		// Only banner views get an id; fullscreen views are never added to the layout.
		if (!m_fullScreen) adview.setId(DEFAULT_VIEWID++);
		adview.setListener(this);
		adview.updateUserLocation(Locator.getLocation(m_activity));
		ViewCompat.setLayerType(adview, View.LAYER_TYPE_SOFTWARE); // Software layer: disable hardware acceleration
		
		if (!m_fullScreen) {
			adview.callForAd();
		} else {	
			adview.fetch();
		}
	}

	/**
	 * Children are removed from index 0 until none are left, and each one's listener is cleared.
	 * The cast holds because MMAdReturned is the only place that adds children.
	 */
	private void removeAllViews() {
		while (m_layout.getChildCount() > 0) {
			final View adview = m_layout.getChildAt(0);
			m_layout.removeViewAt(0);
			((MMAdView) adview).setListener(null);
		}
	}
	
	@Override
	public void MMAdReturned(final MMAdView adview) {
		// runOnUiThread makes the layout changes happen on the UI thread, whichever thread
		// delivered the callback.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(LOG, "Ad view success");
				removeAllViews();
				m_layout.addView(adview, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				notifySuccess();
			}
		});
	}

	@Override
	public void MMAdFailed(final MMAdView adview) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d(LOG, "Ad view failed");
				removeAllViews();
				notifyFailure();
			}
		});
		// The listener is cleared right away, before the posted runnable runs.
		adview.setListener(null);
	}

	@Override
	public void MMAdClickedToOverlay(MMAdView adview) {
		Log.d(LOG, "Ad clicked to overlay");
	}

	@Override
	public void MMAdRequestIsCaching(MMAdView adview) {
		Log.d(LOG, "Ad request is caching");
	}

	@Override
	public void MMAdCachingCompleted(MMAdView adview, boolean success) {
		Log.d(LOG, "Ad caching is completed (success=" + success + ")");
		if (success) {
			// The cached fullscreen ad is displayed before success is reported.
			adview.display();
			notifySuccess();
		} else {
			notifyFailure();
		}
	}

	@Override
	public void MMAdOverlayLaunched(MMAdView adview) {
		Log.d(LOG, "Ad overlay launched");
	}

	@Override
	public void detach() {
		// Ad views and their listeners are cleared before the base class detaches.
		removeAllViews();
		super.detach();
	}

}
