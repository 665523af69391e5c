// Stand-in for Google Mobile Ads (play-services-ads): search ads banner.
package com.google.android.gms.ads.search;

import android.content.Context;

import com.google.android.gms.ads.BaseAdView;

public final class SearchAdView extends BaseAdView {
	public SearchAdView(Context context) {
		super(context);
	}

	public void loadAd(SearchAdRequest request) {
		load();
	}
}
