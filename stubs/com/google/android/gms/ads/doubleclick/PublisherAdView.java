// Stand-in for Google Mobile Ads (play-services-ads): DoubleClick for Publishers banner.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;

import com.google.android.gms.ads.BaseAdView;

public final class PublisherAdView extends BaseAdView {
	public PublisherAdView(Context context) {
		super(context);
	}

	public void loadAd(PublisherAdRequest request) {
		load();
	}
}
