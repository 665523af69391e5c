// Stand-in for Yahoo's native ads SDK (Flurry): FlurryAdNative; a fetch always delivers plain placeholder text assets.
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.HashMap;

public final class FlurryAdNative {
	private static final HashMap<String, String> ASSETS = new HashMap<String, String>();

	static {
		ASSETS.put("headline", "Advert");
		ASSETS.put("summary", "Sponsored content");
		ASSETS.put("source", "Advertiser");
		ASSETS.put("callToAction", "Open");
	}

	private FlurryAdNativeListener m_listener;

	public FlurryAdNative(Context context, String adSpaceName) {}

	public void setListener(FlurryAdNativeListener listener) { m_listener = listener; }

	/**
	 * Always answers onFetched and never onError, unlike Flurry, whose fetch can fail.
	 */
	public void fetchAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_listener != null) m_listener.onFetched(FlurryAdNative.this);
			}
		});
	}

	public FlurryAdNativeAsset getAsset(String name) {
		final String value = ASSETS.get(name);
		return value != null ? new FlurryAdNativeAsset(value) : null;
	}

	public boolean isExpired() { return false; }
	public void setTrackingView(View view) {}
	public void removeTrackingView() {}
	public void destroy() { m_listener = null; }
}
