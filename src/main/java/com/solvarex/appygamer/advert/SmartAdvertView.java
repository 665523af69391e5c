/*
 * Wraps the Smart AdServer SDK as an AdvertView that shows either a banner or an interstitial. The
 * constructor builds the SDK view, load() configures and starts a request, and the SDK calls back
 * into adLoadingCompleted/adLoadingFailed and onStateChanged, which relay success, failure and
 * interstitial shown/hidden to the base class. A null m_layout marks interstitial mode, because
 * only banners get a wrapping layout. m_loading and m_destroy let detach() run while a request is
 * pending: the SDK view is then destroyed only when the load callback arrives.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.ext.support.ViewCompat;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.solvarex.appygamer.location.Locator;
import com.smartadserver.android.library.SASBannerView;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;

import java.util.ArrayList;

public class SmartAdvertView extends AdvertView implements SASAdView.AdResponseHandler, SASAdView.OnStateChangeListener {
	
	// --------------------------------------------------------------------------------------------
	private final static String LOG = "SmartAdServer"; 
	
	public final static String DEFAULT_BANNER_PAGE_ID = "35176/(news_activity)";
	public final static String DEFAULT_BANNER_FORMAT_ID = "15140";

	public final static String DEFAULT_INTERSTITIAL_PAGE_ID = "35176/(news_activity)";
	public final static String DEFAULT_INTERSTITIAL_FORMAT_ID = "12167";

	// --------------------------------------------------------------------------------------------
	private Activity m_activity;

	private boolean m_initialized = false;
	private boolean m_loading = false;
	private boolean m_destroy = false;
	private SASAdView m_adview;
	private FrameLayout m_layout;
	
	// --------------------------------------------------------------------------------------------
	public SmartAdvertView(Activity activity, int type) {
		// A type of 0 means fullscreen (interstitial), the same convention getDefaultParams uses
		// when it picks banner ids for any non-zero type.
		super(activity, 25, LOG, type);
		boolean fullscreen = (type == 0);
		
		m_activity = activity;
		
		try {
			if (!fullscreen) {
				m_adview = new SASBannerView(m_activity);
				m_adview.setExpandPolicy(10);
				
				// Software layer
				ViewCompat.setLayerType(m_adview, View.LAYER_TYPE_SOFTWARE);
	
				// Banner height: 50dp
				int height = (int) (50 * m_activity.getResources().getDisplayMetrics().density + 0.5f);
				m_layout = new FrameLayout(m_activity);
				// The banner fills the width and is 50dp tall, rounded to the nearest pixel; at
				// density 1.5 that is 75 + 0.5, truncated to 75 px.
				m_layout.addView(m_adview, FrameLayout.LayoutParams.MATCH_PARENT, height);
			} else
				m_adview = new SASInterstitialView(m_activity);
			
			// Registered for both banners and interstitials, but onStateChanged acts only for
			// interstitials; destroy() unregisters it.
			m_adview.addStateChangeListener(this);
		} catch (Error e) {
			// SDK unsupported before Android 2.1, m_adview stays null
		}
	}
	
	// --------------------------------------------------------------------------------------------
	public static void getDefaultParams(String result[], int type) {
		// Type 0 is the interstitial, so it gets the interstitial page and format ids.
		if (type != 0) {
			result[0] = DEFAULT_BANNER_PAGE_ID;
			result[1] = DEFAULT_BANNER_FORMAT_ID;
		} else {
			result[0] = DEFAULT_INTERSTITIAL_PAGE_ID;
			result[1] = DEFAULT_INTERSTITIAL_FORMAT_ID;
		}
	}
	
	public boolean isOverlay() {
		return true;
	}
	@Override
	protected View getView() {
		// Null for interstitials, since only banners create a layout.
		return m_layout;
	}

	@Override
	protected void load(String pageid, String formatid) {
		if (m_adview != null) {
			// reset() runs only after the view has loaded once, so the first request starts on a
			// fresh view.
			if (m_initialized)
				m_adview.reset();
				
			// Page id is "siteId/pageName"
			int slash = pageid.indexOf('/');
			// The page id must contain a '/'. For "35176/(news_activity)" the site is "35176" and
			// the page is "(news_activity)". Without a slash, indexOf gives -1 and substring
			// throws StringIndexOutOfBoundsException.
			String site = pageid.substring(0, slash);
			String page = pageid.substring(slash + 1);
			StringBuffer target = new StringBuffer();

			// Keywords can be null
			if (getKeywords() != null) {
				// Joins at most five keywords with ';'. For [a,b,c,d,e,f] the result is
				// "a;b;c;d;e". With null or no keywords the target stays empty.
				int count = 0;
				for (String keyword : getKeywords()) {
					if (target.length() > 0)
						target.append(';');
					target.append(keyword);
					if (++count == 5)
						break;
				}
			}

			m_adview.setLocation(Locator.getLocation(m_activity));
			// Both the site and the format id must be decimal integers, or parseInt throws
			// NumberFormatException before any request is made.
			m_adview.loadAd(Integer.parseInt(site), page, Integer.parseInt(formatid), true, target.toString(), this, 5000);
			// After this, later loads reset the view first. m_loading makes detach() defer
			// destruction until a load callback arrives.
			m_initialized = true;
			m_loading = true;
		} else {
			Log.w(LOG, "Android 2.1 required"); 
			notifyFailure();
		}
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	public ArrayList<String> getKeywords() {
		// The banner and interstitial defaults share the same page id, so the format id tells them
		// apart. The default interstitial format gets ["startup"], and the default banner format
		// gets null, meaning no keywords. Any other page id uses the base class keywords.
		if (getAdspaceId().equals(DEFAULT_INTERSTITIAL_PAGE_ID)) {
			ArrayList<String> keywords = null;
			if (getExtra().equals(DEFAULT_INTERSTITIAL_FORMAT_ID)) {
				keywords = new ArrayList<String>();
				keywords.add("startup");
			}
			return keywords;
		} else {
			return super.getKeywords();
		}
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	public void adLoadingCompleted(SASAdElement adElement) {
		Log.d(LOG, "Ad loading completed");
		// Success is reported before m_loading clears. If detach() ran during the load, the
		// deferred destroy happens here.
		notifySuccess();
		m_loading = false;
		if (m_destroy)
			destroy(m_adview);
	}

	@Override
	public void adLoadingFailed(Exception ex) {
		Log.d(LOG, "Ad loading failed: " + ex.getMessage());
		notifyFailure();
		m_loading = false;
		if (m_destroy)
			destroy(m_adview);
	}

	// --------------------------------------------------------------------------------------------
	@Override
	public void onStateChanged(SASAdView.StateChangeEvent event) {
		switch (event.getType()) {
		case SASAdView.StateChangeEvent.VIEW_EXPANDED:
			Log.d(LOG, "Ad state changed: VIEW_EXPANDED");
			// Only interstitials, which have no layout, report being shown or hidden.
			if (m_layout == null)
				notifyInterstitialShown();
			break;
		case 1: // VIEW_DEFAULT
			Log.d(LOG, "Ad state changed: VIEW_DEFAULT");
			break;
		case SASAdView.StateChangeEvent.VIEW_HIDDEN:
			Log.d(LOG, "Ad state changed: VIEW_HIDDEN");
			if (m_layout == null)
				notifyInterstitialHidden();
			break;
		}
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	public void detach() {
		if (m_adview != null) {
			// Destroying mid-load is postponed: m_destroy asks the load callback to do it.
			if (!m_loading)
				destroy(m_adview);
			else
				m_destroy = true;
		}
		if (m_layout != null)
			m_layout.removeAllViews();
		super.detach();
	}
	
	private void destroy(final SASAdView adview) {
		// The listener is removed before onDestroy so this object stops receiving state changes
		// from the destroyed view.
		adview.removeStateChangeListener(this);
		adview.onDestroy();
	}

}
