/*
 * Adapts SmartAdServer to AdvertView using one SmartAdServerAd and either an interstitial view or
 * a banner view, both of which send their callbacks to this object. getView returns that SDK view.
 * Each refresh resets the view and the ad after the first successful init, splits the page id at
 * its slash, sets the location and initialises the ad with those parts and the format id. Download
 * callbacks map to notifySuccess and notifyFailure, and interstitial appear and disappear map to
 * the shown and closed notifications. The other callbacks only log.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.ext.support.ViewCompat;
import android.util.Log;
import android.view.View;

import com.solvarex.appygamer.location.Locator;
import com.smartadserver.library.SmartAdServerAd;
import com.smartadserver.library.SmartAdServerAdBannerView;
import com.smartadserver.library.SmartAdServerAdInterstitialView;
import com.smartadserver.library.SmartAdServerAdView;

@SuppressWarnings("deprecation")
public class SmartAdAdvertView extends AdvertView implements SmartAdServerAdView.SmartAdServerAdViewDelegate, SmartAdServerAdInterstitialView.SmartAdServerAdInterstitialViewDelegate, SmartAdServerAdBannerView.SmartAdServerAdBannerViewDelegate {
	
	private static final String LOG = "SmartAdServer";
	public static final String DEFAULT_BANNER_PAGE_ID = "19369/136527";
	public static final String DEFAULT_BANNER_FORMAT_ID = "5919";
	public static final String DEFAULT_INTERSTITIAL_PAGE_ID =  "19369/136531";
	public static final String DEFAULT_INTERSTITIAL_FORMAT_ID = "5921";
	
	/**
	 * Stays false until init has returned once, so the first refresh skips the resets.
	 */
	private boolean m_initialized = false;
	private SmartAdServerAd m_advert;
	private SmartAdServerAdView m_adview;
	private Activity m_activity;
	
	public SmartAdAdvertView(Activity activity, boolean interstitial) {
		super(10, "SmartAdServer");
		
		m_activity = activity;
		m_advert = new SmartAdServerAd();
		if (interstitial) {
			final SmartAdServerAdInterstitialView interstitialView = new SmartAdServerAdInterstitialView(activity);
			interstitialView.setDelegate(this);
			interstitialView.setInterstitialDelegate(this);
			m_adview = interstitialView;
		} else {
			final SmartAdServerAdBannerView bannerView = new SmartAdServerAdBannerView(activity);
			bannerView.setDelegate(this);
			bannerView.setBannerDelegate(this);
			m_adview = bannerView;
			ViewCompat.setLayerType(bannerView, View.LAYER_TYPE_SOFTWARE); // Software layer: disable hardware acceleration
		}
	}
	
	/**
	 * Each mode has its own pair of page id and format id, matching the two arguments of
	 * refreshImpl.
	 */
	public static void getDefaultParams(String[] params, boolean interstitial) {
		if (interstitial) {
			params[0] = DEFAULT_INTERSTITIAL_PAGE_ID;
			params[1] = DEFAULT_INTERSTITIAL_FORMAT_ID;
		} else {
			params[0] = DEFAULT_BANNER_PAGE_ID;
			params[1] = DEFAULT_BANNER_FORMAT_ID;
		}
	}
	
	@Override
	public boolean isOverlay() {
		return true;
	}
	
	@Override
	protected View getView() {
		return m_adview;
	}

	@Override
	protected void refreshImpl(String pageId, String formatId) {
		try {
			if (m_initialized) {
				m_adview.reset();
				m_advert.reset();
			}
			// pageId has the form "<siteId>/<pageId>"
			final int index = pageId.indexOf('/');
			final String code = pageId.substring(0, index);
			final String site = pageId.substring(index + 1);
			// Location is set statically before init, so it applies to this request.
			SmartAdServerAd.setLocation(Locator.getLocation(m_activity));
			m_advert.init(m_adview, m_activity, code, site, formatId, "M", "", null, 5000);
			m_initialized = true;
		} catch (VerifyError e) {
			Log.e(LOG, "" + e.getMessage());
			onAdDownloadFailed(m_adview);
		}
	}
	
	// SmartAdServerAdViewDelegate

	@Override
	public void onAdDownloadComplete(SmartAdServerAdView adview) {
		Log.d(LOG, "Ad download complete");
		notifySuccess();
	}

	@Override
	public void onAdDownloadFailed(SmartAdServerAdView adview) {
		Log.d(LOG, "Ad download failed");
		notifyFailure();
	}
	
	@Override
	public void onAdImageDownloadComplete(SmartAdServerAdView adview, boolean res) {
		Log.d(LOG, "Ad image download complete");
	}

	@Override
	public void onAdImageDownloadFailed(SmartAdServerAdView adview, boolean res) {
		Log.d(LOG, "Ad image download failed");
	}

	@Override
	public void onClick(SmartAdServerAdView adview) {
		Log.d(LOG, "Ad clicked");
	}
	
	// SmartAdServerAdInterstitialViewDelegate

	@Override
	public void onAppear(SmartAdServerAdInterstitialView adview) {
		Log.d(LOG, "Ad interstitial appear");
		// The activity from the constructor is the one passed along when an interstitial is shown
		// or closed.
		notifyInterstitialShown(m_activity);
	}

	@Override
	public void onDisappear(SmartAdServerAdInterstitialView adview) {
		Log.d(LOG, "Ad interstitial disappear");
		notifyInterstitialClosed(m_activity);
	}
	
	// SmartAdServerAdBannerViewDelegate
	
	@Override
	public void onExpand(SmartAdServerAdBannerView adview) {
		Log.d(LOG, "Ad banner expand");
	}

	@Override
	public void onUnexpand(SmartAdServerAdBannerView adview) {
		Log.d(LOG, "Ad banner unexpand");
	}

}
