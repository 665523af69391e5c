// Stand-in for Google Mobile Ads (play-services-ads): native ad loader; it always delivers the placeholder UnifiedNativeAd.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public final class AdLoader {
	private final UnifiedNativeAd.OnUnifiedNativeAdLoadedListener m_listener;

	private AdLoader(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
		m_listener = listener;
	}

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				m_listener.onUnifiedNativeAdLoaded(new UnifiedNativeAd());
			}
		});
	}

	public static final class Builder {
		private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener m_listener;

		public Builder(Context context, String adUnitId) {}

		public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
			m_listener = listener;
			return this;
		}

		/**
		 * The listener is ignored, so onAdFailedToLoad and the other callbacks never fire, unlike
		 * the SDK.
		 */
		public Builder withAdListener(AdListener listener) { return this; }

		public AdLoader build() { return new AdLoader(m_listener); }
	}
}
