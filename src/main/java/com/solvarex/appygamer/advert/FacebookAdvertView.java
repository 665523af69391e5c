/*
 * Shows Facebook banners, rectangles or interstitials through AdvertView's request flow. For
 * non-interstitial types, the constructor creates a FrameLayout container and picks an AdSize.
 * load builds either an InterstitialAd or an AdView for the placement id. The SDK callbacks
 * onAdLoaded and onError report back through notifySuccess and notifyFailure. Interstitials are
 * shown as soon as they load and are limited by a daily cap kept in shared preferences.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.solvarex.appygamer.cms.API;

import java.text.SimpleDateFormat;
import java.util.Date;

public class FacebookAdvertView extends AdvertView implements AdListener, InterstitialAdListener {
	private FrameLayout m_layout;
	private AdSize m_size;
	private AdView m_adview;
	private InterstitialAd m_interstitial;

	public FacebookAdvertView(Activity activity, int type) {
		super(activity, 46, "Facebook", type);
		// Interstitials get no container, so getView returns null and attach does nothing for
		// them. Full types outside 1 to 4 leave m_size null.
		if (type != 0) {
			m_layout = new FrameLayout(getContext());
			switch (getFullType()) {
				case 1:
					m_size = AdSize.BANNER_HEIGHT_50;
					break;
				case 2:
					m_size = AdSize.RECTANGLE_HEIGHT_250;
					break;
				case 3:
				case 4:
					m_size = AdSize.BANNER_HEIGHT_90;
					break;
			}
		}
	}

	public static void getDefaultParams(String[] params, int type) {
		// Fills only the placement id, and types other than 0, 1 and 2 leave params untouched. The
		// tablet choice depends on AdvertView's shared context having been set.
		switch (type) {
			case 1:
				params[0] = !isTablet() ?
						"FACEBOOK_PLACEMENT_ID_BANNER_PHONE" :
						"FACEBOOK_PLACEMENT_ID_BANNER_TABLET";
				params[1] = null;
				break;
			case 2:
				params[0] = "FACEBOOK_PLACEMENT_ID_RECTANGLE";
				params[1] = null;
				break;
			case 0:
				params[0] = !isTablet() ?
						"FACEBOOK_PLACEMENT_ID_INTERSTITIAL_PHONE" :
						"FACEBOOK_PLACEMENT_ID_INTERSTITIAL_TABLET";
				params[1] = null;
				break;
		}
	}

	@Override
	protected View getView() {
		return m_layout;
	}

	@Override
	protected void load(final String placementId, String unused) {
		// A capped interstitial fails at once without contacting the SDK, and the call still
		// counts toward the day's total.
		if (isInterstitial() && isCapping()) {
			Log.d("FacebookAds", "Ad interstitial skipped");
			notifyFailure();
		}
		else {
			if (isInterstitial()) {
				m_interstitial = new InterstitialAd(getActivity(), placementId);
				m_interstitial.setAdListener(this);
				m_interstitial.loadAd();
			}
			else {
				m_adview = new AdView(getActivity(), placementId, m_size);
				m_adview.setAdListener(this);
				m_adview.loadAd();
			}
			// Only non-interstitial views have a container, so only the AdView is ever added to
			// it.
			if (m_layout != null)
				m_layout.addView(m_adview);
		}
	}

	@Override
	public void onAdLoaded(Ad ad) {
		if (isInterstitial()) {
			try {
				// The interstitial is shown as soon as it loads. If show throws, the request fails
				// and success is never reported.
				m_interstitial.show();
			}
			catch (Exception e) {
				Log.d("FacebookAds", "Ad error (" + e.getMessage() + ")");
				notifyFailure();
				return;
			}
		}
		Log.d("FacebookAds", "Ad loaded");
		notifySuccess();
	}

	@Override
	public void onError(Ad ad, AdError error) {
		Log.d("FacebookAds", "Ad error (" + error.getErrorMessage() + ")");
		notifyFailure();
	}

	@Override
	public void onInterstitialDisplayed(Ad ad) {
		Log.d("FacebookAds", "Ad interstitial displayed");
	}

	@Override
	public void onInterstitialDismissed(Ad ad) {
		Log.d("FacebookAds", "Ad interstitial dismissed");
	}

	@Override
	public void onAdClicked(Ad ad) {
		Log.d("FacebookAds", "Ad clicked");
	}

	@Override
	protected void destroy() {
		if (m_adview != null)
			m_adview.destroy();
		if (m_interstitial != null)
			m_interstitial.destroy();
	}

	/**
	 * Counts interstitial requests per calendar day. The count resets when the stored date differs
	 * from today, is incremented and saved, then compared with facebook_capping. With a cap of 3,
	 * the fourth request of the day returns true; a cap of 0 or less never caps.
	 */
	private boolean isCapping() {
		final String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		final int maxTimes = API.getInt("facebook_capping");
		final SharedPreferences prefs = Preferences.getSharedPreferences(getContext(), "facebook");
		final String date = prefs.getString("date", "1970-01-01");
		int times = prefs.getInt("times", 0);
		if (!date.equals(today))
			times = 0;
		++times;
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putString("date", today);
		editor.putInt("times", times);
		editor.apply();
		return ((maxTimes > 0) && (times > maxTimes));
	}
}
