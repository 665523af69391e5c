/*
 * Loads one Google native ad through an AdLoader and exposes its headline, body, advertiser, icon,
 * first image, star rating and call to action for the app's own layout. load either stores the ad
 * and reports success or reports failure. registerView records the impression at once and makes
 * each action view report a click to the SDK; unregisterView takes those clicks off again.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

/**
 * Google native ad (AdMob or DoubleClick unit), drawn by the app: impressions and clicks are
 * reported to the SDK by hand. Every getter needs m_ad, which exists only after a load.
 */
public abstract class GoogleNativeAd extends SponsoredNativeAd {
	private static final String LOG = "GoogleAds";

	public static class AdMob extends GoogleNativeAd {
		public AdMob(Context context) {
			super(context, 1);
		}

		public static void getDefaultParams(String[] params) {
			params[0] = "ca-app-pub-3940256099942544/2247696110";
			params[1] = null;
		}
	}

	public static class DoubleClick extends GoogleNativeAd {
		public DoubleClick(Context context) {
			super(context, 40);
		}

		public static void getDefaultParams(String[] params) {
			params[0] = "/6499/example/native";
			params[1] = null;
		}
	}

	private UnifiedNativeAd m_ad;

	protected GoogleNativeAd(Context context, int id) {
		super(context, id, "Google");
	}

	@Override
	public String getTitle() {
		return m_ad.getHeadline();
	}

	@Override
	public String getDescription() {
		return m_ad.getBody();
	}

	@Override
	public String getSummary() {
		return m_ad.getAdvertiser();
	}

	@Override
	public String getIconUrl() {
		// The icon is optional; null is returned when the ad has none.
		return m_ad.getIcon() != null ? m_ad.getIcon().getUri().toString() : null;
	}

	@Override
	public String getImageUrl() {
		// Only the first image is used, and null is returned when the list is empty.
		return m_ad.getImages().size() > 0 ? m_ad.getImages().get(0).getUri().toString() : null;
	}

	@Override
	public float getRating() {
		// A missing rating comes back as 0; a 4.5-star ad gives 4.5.
		return m_ad.getStarRating() != null ? m_ad.getStarRating().floatValue() : 0;
	}

	@Override
	public String getAction() {
		return m_ad.getCallToAction();
	}

	@Override
	public String getInformationUrl() {
		return "https://adssettings.google.com/whythisad";
	}

	@Override
	protected void registerView(View view, View[] actions) {
		// The impression is recorded when the view is registered.
		m_ad.recordImpression(new Bundle());
		for (final View action : actions) {
			action.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(LOG, "Ad clicked");
					m_ad.performClick(new Bundle());
				}
			});
		}
	}

	@Override
	protected void unregisterView(View view, View[] actions) {
		for (final View action : actions) {
			action.setOnClickListener(null);
			// setOnClickListener leaves the view clickable even when given null, so clickability
			// is turned off as well.
			action.setClickable(false);
		}
	}

	@Override
	protected void load(String adUnitId) {
		final AdLoader loader = new AdLoader.Builder(getContext(), adUnitId)
			.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
				@Override
				public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
					Log.d(LOG, "Native ad loaded");
					// The ad is stored before success is reported, so the getters can read it from
					// the success handling.
					m_ad = ad;
					notifySuccess();
				}
			})
			.withAdListener(new AdListener() {
				@Override
				public void onAdFailedToLoad(int errorCode) {
					Log.d(LOG, "Native ad failed (error=" + errorCode + ")");
					notifyFailure();
				}
			})
			.build();
		loader.loadAd(new AdRequest.Builder().setLocation(getLocation()).build());
	}

	@Override
	public void destroy() {
		// If no ad ever arrived, there is nothing to release.
		if (m_ad != null)
			m_ad.destroy();
	}
}
