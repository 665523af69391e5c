// Stand-in for Facebook Audience Network's ad interface.
package com.facebook.ads;

public interface Ad {
	void loadAd();
	void destroy();
}
