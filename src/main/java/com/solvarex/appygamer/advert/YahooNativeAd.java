/*
 * Each load makes a new FlurryAdNative for the ad space and starts a fetch; onFetched and onError
 * turn the answer into notifySuccess or notifyFailure. Getters read text and image URLs from the
 * ad's assets by name, and registerView and unregisterView set and remove the tracking view.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdNative;
import com.flurry.android.ads.FlurryAdNativeAsset;
import com.flurry.android.ads.FlurryAdNativeListener;

/**
 * Yahoo native ad (Flurry SDK). The SDK tracks impressions and clicks on the registered view, and
 * says itself when a cached ad has expired. Every getter needs m_ad, which exists only after a load.
 */
public class YahooNativeAd extends SponsoredNativeAd implements FlurryAdNativeListener {
	private static final String LOG = "YahooAds";

	private FlurryAdNative m_ad;

	public YahooNativeAd(Context context) {
		super(context, 51, "Yahoo");
	}

	public static void getDefaultParams(String[] params) {
		params[0] = "YAHOO_AD_SPACE_NATIVE";
		params[1] = null;
	}

	@Override
	public boolean isExpired(long time) {
		// Ignores the given cache time and replaces the one-hour rule of SponsoredNativeAd with
		// the ad's own expiry.
		return m_ad.isExpired();
	}

	private String getAsset(String name) {
		final FlurryAdNativeAsset asset = m_ad.getAsset(name);
		// A missing asset yields null rather than an exception.
		return asset != null ? asset.getValue() : null;
	}

	@Override
	public String getTitle() {
		return getAsset("headline");
	}

	@Override
	public String getDescription() {
		return getAsset("summary");
	}

	@Override
	public String getSummary() {
		return getAsset("source");
	}

	@Override
	public String getIconUrl() {
		return getAsset("secImage");
	}

	@Override
	public String getImageUrl() {
		return getAsset("secHqImage");
	}

	/**
	 * The rating asset reads like "4.5/5"; a missing or unreadable one gives 0.
	 */
	@Override
	public float getRating() {
		final String rating = getAsset("appRating");
		try {
			// Without a slash the whole string is parsed, so "4" gives 4.0.
			return rating != null ? Float.parseFloat(rating.split("/")[0]) : 0;
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	public String getAction() {
		return getAsset("callToAction");
	}

	@Override
	public String getInformationUrl() {
		return "https://policies.yahoo.com/us/en/yahoo/privacy/adinfo/index.htm";
	}

	@Override
	protected void registerView(View view, View[] actions) {
		// Only the root view is tracked; the actions array is not used.
		m_ad.setTrackingView(view);
	}

	@Override
	protected void unregisterView(View view, View[] actions) {
		m_ad.removeTrackingView();
	}

	@Override
	protected void load(String adSpace) {
		m_ad = new FlurryAdNative(getContext(), adSpace);
		// The listener is set before fetchAd so the answer reaches this object.
		m_ad.setListener(this);
		m_ad.fetchAd();
	}

	@Override
	public void destroy() {
		// m_ad is null until the first load, so destroying before that does nothing.
		if (m_ad != null)
			m_ad.destroy();
	}

	@Override
	public void onFetched(FlurryAdNative ad) {
		Log.d(LOG, "Native ad fetched");
		notifySuccess();
	}

	@Override
	public void onError(FlurryAdNative ad, FlurryAdErrorType type, int errorCode) {
		Log.d(LOG, "Native ad error (" + type + ", " + errorCode + ")");
		notifyFailure();
	}
}
