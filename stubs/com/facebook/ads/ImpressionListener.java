// Stand-in for Facebook Audience Network's impression listener.
package com.facebook.ads;

public interface ImpressionListener {
	void onLoggingImpression(Ad ad);
}
