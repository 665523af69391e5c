// Stand-in for the Mocean MAST SDK's listener interfaces.
package com.moceanmobile.mast;

import java.util.Map;

public interface MASTAdViewDelegate {

	interface ActivityListener {
		boolean onOpenUrl(MASTAdView adview, String url);
		void onLeavingApplication(MASTAdView adview);
		boolean onCloseButtonClick(MASTAdView adview);
	}

	interface RequestListener {
		void onFailedToReceiveAd(MASTAdView adview, Exception exception);
		void onReceivedAd(MASTAdView adview);
		void onReceivedThirdPartyRequest(MASTAdView adview, Map<String, String> properties, Map<String, String> parameters);
	}
}
