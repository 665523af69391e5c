// Stand-in for the InMobi SDK's banner listener.
package com.inmobi.monetization;

import java.util.Map;

public interface IMBannerListener {
	void onBannerRequestSucceeded(IMBanner adview);
	void onBannerRequestFailed(IMBanner adview, IMErrorCode errorCode);
	void onShowBannerScreen(IMBanner adview);
	void onDismissBannerScreen(IMBanner adview);
	void onBannerInteraction(IMBanner adview, Map<String, String> params);
	void onLeaveApplication(IMBanner adview);
}
