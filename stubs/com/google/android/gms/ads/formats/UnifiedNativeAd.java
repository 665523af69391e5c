// Stand-in for Google Mobile Ads (play-services-ads): a plain placeholder native ad, text only.
package com.google.android.gms.ads.formats;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UnifiedNativeAd {
	public interface OnUnifiedNativeAdLoadedListener {
		void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
	}

	/**
	 * These are fixed texts here; the real ad returns the assets of the ad that was loaded.
	 */
	public String getHeadline() { return "Advert"; }
	public String getBody() { return "Sponsored content"; }
	public String getAdvertiser() { return "Advertiser"; }
	public String getCallToAction() { return "Open"; }
	public Double getStarRating() { return null; }
	public NativeAd.Image getIcon() { return null; }
	public List<NativeAd.Image> getImages() { return new ArrayList<NativeAd.Image>(); }
	public void recordImpression(Bundle bundle) {}
	public void performClick(Bundle bundle) {}
	public void destroy() {}
}
