/*
 * Wraps a Facebook native ad as a NativeAd. load creates and starts the SDK ad, whose load and
 * error callbacks report through notifySuccess and notifyFailure. The getters read the title,
 * body, images, rating and call-to-action straight from the SDK object, so load must run before
 * any getter or destroy. registerView registers views for click and impression tracking, and
 * unregisterView releases them.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ScrollView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.ImpressionListener;
import com.solvarex.appygamer.R;

import java.util.Arrays;

public class FacebookNativeAd extends NativeAd implements AdListener, ImpressionListener {
	private com.facebook.ads.NativeAd m_ad;

	public FacebookNativeAd(Context context) {
		super(context, 46, "Facebook");
	}

	public static void getDefaultParams(String[] params) {
		// Picks the phone or tablet placement using AdvertView.isTablet, which returns false until
		// some AdvertView has stored a context.
		params[0] = !AdvertView.isTablet() ?
				"FACEBOOK_PLACEMENT_ID_NATIVE_PHONE" :
				"FACEBOOK_PLACEMENT_ID_NATIVE_TABLET";
		params[1] = null;
	}

	@Override
	public boolean allowCaching() {
		return true;
	}

	@Override
	public boolean isExpired(long time) {
		// A cached ad expires one hour (3,600,000 ms) after the given time.
		return System.currentTimeMillis() >= (time + 60 * 60 * 1000);
	}

	@Override
	public String getTitle() {
		return m_ad.getAdTitle();
	}

	@Override
	public String getDescription() {
		return m_ad.getAdBody();
	}

	@Override
	public String getSummary() {
		return m_ad.getAdSocialContext();
	}

	@Override
	public String getIconUrl() {
		return m_ad.getAdIcon().getUrl();
	}

	@Override
	public String getImageUrl() {
		return m_ad.getAdCoverImage().getUrl();
	}

	@Override
	public float getRating() {
		final com.facebook.ads.NativeAd.Rating rating = m_ad.getAdStarRating();
		// Rescales the rating to five stars; for example, 8 on a scale of 10 gives 4.0. A missing
		// rating gives 0.
		return (rating != null) ? (float) (5.0 * rating.getValue() / rating.getScale()) : 0;
	}

	@Override
	public String getAction() {
		return m_ad.getAdCallToAction();
	}

	@Override
	protected void registerView(View view, View[] actions) {
		// For a ScrollView, its first child is registered instead of the scroll container itself.
		final View interactionView = (view instanceof ScrollView) ? ((ScrollView) view).getChildAt(0) : view;
		m_ad.registerViewForInteraction(interactionView, Arrays.asList(actions));
	}

	@Override
	protected void unregisterView(View view, View[] actions) {
		m_ad.unregisterView();
		// The action views are reset as well, so they stop responding once they are detached from
		// the ad.
		for (final View action: actions) {
			action.setOnClickListener(null);
			action.setClickable(false);
		}
	}

	@Override
	public String getInformationMessage() {
		return getResources().getString(R.string.edito_sponsored);
	}

	@Override
	public Drawable getInformationIcon() {
		return getResources().getDrawable(R.drawable.ic_adchoices);
	}

	@Override
	public String getInformationUrl() {
		return "http://m.facebook.com/ads/ad_choices";
	}

	@Override
	protected void load(String placementId) {
		m_ad = new com.facebook.ads.NativeAd(getContext(), placementId);
		m_ad.setAdListener(this);
		m_ad.setImpressionListener(this);
		Log.d("FacebookAds", "Loading ad...");
		m_ad.loadAd();
	}

	@Override
	public void destroy() {
		m_ad.destroy();
	}

	@Override
	public void onAdLoaded(Ad ad) {
		Log.d("FacebookAds", "Ad loaded");
		notifySuccess();
	}

	@Override
	public void onError(Ad ad, AdError error) {
		Log.e("FacebookAds", "Ad error: " + error.getErrorMessage());
		notifyFailure();
	}

	@Override
	public void onAdClicked(Ad ad) {
		Log.d("FacebookAds", "Ad clicked");
	}

	@Override
	public void onLoggingImpression(Ad ad) {
		Log.d("FacebookAds", "Ad impression");
	}
}
