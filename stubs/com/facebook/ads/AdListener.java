// Stand-in for Facebook Audience Network's ad listener.
package com.facebook.ads;

public interface AdListener {
	void onAdLoaded(Ad ad);
	void onError(Ad ad, AdError error);
	void onAdClicked(Ad ad);
}
