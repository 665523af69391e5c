// Stand-in for Google Mobile Ads (play-services-ads): DoubleClick for Publishers interstitial, shown like the AdMob one.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class PublisherInterstitialAd {
	private final InterstitialAd m_ad;

	public PublisherInterstitialAd(Context context) {
		m_ad = new InterstitialAd(context);
	}

	public void setAdUnitId(String adUnitId) { m_ad.setAdUnitId(adUnitId); }
	public void setAdListener(AdListener listener) { m_ad.setAdListener(listener); }
	public void loadAd(PublisherAdRequest request) { m_ad.loadAd(null); }
	public void show() { m_ad.show(); }
}
