// Stand-in for Facebook Audience Network's interstitial: loads at once and shows a plain full-screen placeholder, closed by a tap.
package com.facebook.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import placeholder.Placeholder;

public class InterstitialAd implements Ad {

	private final Context m_context;
	private InterstitialAdListener m_listener;

	public InterstitialAd(Context context, String placementId) {
		m_context = context;
	}

	public void setAdListener(InterstitialAdListener listener) {
		m_listener = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_listener != null) m_listener.onAdLoaded(InterstitialAd.this);
			}
		});
	}

	/**
	 * Shows and returns true even without loadAd; the SDK returns false when no ad is loaded.
	 */
	public boolean show() {
		Placeholder.show(m_context, Placeholder.text(m_context, "Facebook interstitial"), new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (m_listener != null) m_listener.onInterstitialDismissed(InterstitialAd.this);
			}
		});
		if (m_listener != null) m_listener.onInterstitialDisplayed(this);
		return true;
	}

	public void destroy() {
		m_listener = null;
	}
}
