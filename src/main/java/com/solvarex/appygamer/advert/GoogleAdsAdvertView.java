/*
 * Runs Google Mobile Ads adverts for three networks through one shared listener. Each subclass's
 * load builds a request carrying the location and keywords, then either creates an interstitial,
 * which the listener shows as soon as it loads, or a banner that setup sizes, connects to the
 * listener and centres in m_layout. The listener turns load, failure, open and close events into
 * the AdvertView notifications. destroy releases the banner kept by setup.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.BaseAdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.search.SearchAdRequest;
import com.google.android.gms.ads.search.SearchAdView;

import java.util.ArrayList;

/**
 * Google Mobile Ads: AdMob, DoubleClick for Publishers and search ads. Banners sit centred in
 * m_layout; interstitials have no view and are shown as soon as they load.
 */
public abstract class GoogleAdsAdvertView extends AdvertView {
	private static final String LOG = "GoogleAds";

	public static class AdMob extends GoogleAdsAdvertView {
		private InterstitialAd m_interstitial;

		public AdMob(Activity activity, int type) {
			super(activity, 1, type);
		}

		public static void getDefaultParams(String[] params, int type) {
			// Type 0, the type for which the constructor builds no layout, takes the first unit;
			// every other type takes the second.
			params[0] = (type == 0) ? "ca-app-pub-3940256099942544/1033173712" : "ca-app-pub-3940256099942544/6300978111";
			params[1] = null;
		}

		@Override
		protected void load(String adUnitId, String unused) {
			// keywords() gives an empty list when there are none, so this loop then adds nothing.
			final AdRequest.Builder builder = new AdRequest.Builder().setLocation(getLocation());
			for (String keyword : keywords())
				builder.addKeyword(keyword);
			if (isInterstitial()) {
				// A new interstitial is made for each load and kept for show(), which LISTENER
				// calls once it has loaded.
				m_interstitial = new InterstitialAd(getActivity());
				m_interstitial.setAdUnitId(adUnitId);
				m_interstitial.setAdListener(LISTENER);
				m_interstitial.loadAd(builder.build());
			} else {
				final AdView adview = new AdView(getActivity());
				// setup gives the banner its size, unit and listener before the request goes out.
				setup(adview, adUnitId);
				adview.loadAd(builder.build());
			}
		}

		@Override
		protected void show() {
			m_interstitial.show();
		}
	}

	public static class DoubleClick extends GoogleAdsAdvertView {
		private PublisherInterstitialAd m_interstitial;

		public DoubleClick(Activity activity, int type) {
			super(activity, 40, type);
		}

		public static void getDefaultParams(String[] params, int type) {
			params[0] = (type == 0) ? "/6499/example/interstitial" : "/6499/example/banner";
			params[1] = null;
		}

		@Override
		protected void load(String adUnitId, String unused) {
			final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder().setLocation(getLocation());
			for (String keyword : keywords())
				builder.addKeyword(keyword);
			if (isInterstitial()) {
				m_interstitial = new PublisherInterstitialAd(getActivity());
				m_interstitial.setAdUnitId(adUnitId);
				m_interstitial.setAdListener(LISTENER);
				m_interstitial.loadAd(builder.build());
			} else {
				final PublisherAdView adview = new PublisherAdView(getActivity());
				setup(adview, adUnitId);
				adview.loadAd(builder.build());
			}
		}

		@Override
		protected void show() {
			m_interstitial.show();
		}
	}

	/**
	 * Banners only, for the first keyword: there is no search interstitial, and no keyword means
	 * nothing to search for.
	 */
	public static class SearchAds extends GoogleAdsAdvertView {
		public SearchAds(Activity activity, int type) {
			super(activity, 31, type);
		}

		public static void getDefaultParams(String[] params, int type) {
			params[0] = "GOOGLE_SEARCH_ADS_CLIENT_ID";
			params[1] = null;
		}

		@Override
		protected void load(String clientId, String unused) {
			// Failure is reported without any request for an interstitial or when there is no
			// keyword to search for.
			if (isInterstitial() || keywords().isEmpty()) {
				Log.d(LOG, "No search ad");
				notifyFailure();
			} else {
				final SearchAdView adview = new SearchAdView(getActivity());
				setup(adview, clientId);
				// Only the first keyword becomes the query: with keywords ["racing", "puzzle"] the
				// search is for "racing".
				adview.loadAd(new SearchAdRequest.Builder().setQuery(keywords().get(0)).build());
			}
		}
	}

	private FrameLayout m_layout;
	private BaseAdView m_adview;

	protected final AdListener LISTENER = new AdListener() {
		@Override
		public void onAdLoaded() {
			Log.d(LOG, "Ad loaded");
			// For an interstitial, show() runs before notifySuccess, so the advert is already on
			// screen when success is reported.
			if (isInterstitial())
				show();
			notifySuccess();
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			Log.d(LOG, "Ad failed (error=" + errorCode + ")");
			notifyFailure();
		}

		@Override
		public void onAdOpened() {
			// Opening and closing only matter for interstitials; they report it as shown, then
			// hidden.
			if (isInterstitial())
				notifyInterstitialShown();
		}

		@Override
		public void onAdClosed() {
			if (isInterstitial())
				notifyInterstitialHidden();
		}
	};

	protected GoogleAdsAdvertView(Activity activity, int id, int type) {
		super(activity, id, "Google", type);
		// Type 0 gets no layout, so getView returns null for it.
		if (type != 0)
			m_layout = new FrameLayout(getContext());
	}

	@Override
	protected View getView() {
		return m_layout;
	}

	protected ArrayList<String> keywords() {
		// Stands in an empty list for a null keyword list, so callers can loop over it or call
		// isEmpty without a check.
		return getKeywords() != null ? getKeywords() : new ArrayList<String>();
	}

	/**
	 * Sizes the banner by full type (the same table as the other networks) and puts it in the
	 * layout.
	 */
	protected void setup(BaseAdView adview, String adUnitId) {
		// For example, full type 2 gives a 300x250 medium rectangle; any type other than 2, 3 or 4
		// gets the standard banner.
		switch (getFullType()) {
			case 2:
				adview.setAdSize(AdSize.MEDIUM_RECTANGLE);
				break;
			case 3:
				adview.setAdSize(AdSize.FULL_BANNER);
				break;
			case 4:
				adview.setAdSize(AdSize.LEADERBOARD);
				break;
			default:
				adview.setAdSize(AdSize.BANNER);
				break;
		}
		adview.setAdUnitId(adUnitId);
		adview.setAdListener(LISTENER);
		m_layout.addView(adview, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		// Kept so that destroy can release it; interstitials never set it, so destroy does nothing
		// for them.
		m_adview = adview;
	}

	protected void show() {
		// Only the networks with interstitials show one.
	}

	@Override
	protected void destroy() {
		if (m_adview != null)
			m_adview.destroy();
	}
}
