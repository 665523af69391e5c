// Stand-in for Yahoo's native ads SDK (Flurry): the fetch callbacks.
package com.flurry.android.ads;

public interface FlurryAdNativeListener {
	void onFetched(FlurryAdNative adNative);
	void onError(FlurryAdNative adNative, FlurryAdErrorType adErrorType, int errorCode);
}
