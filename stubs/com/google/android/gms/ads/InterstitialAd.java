// Stand-in for Google Mobile Ads (play-services-ads): interstitial; it loads at once and shows a plain full-screen placeholder closed by a tap.
package com.google.android.gms.ads;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import placeholder.Placeholder;

public final class InterstitialAd {
	private final Context m_context;
	private AdListener m_listener;

	public InterstitialAd(Context context) {
		m_context = context;
	}

	public void setAdUnitId(String adUnitId) {}
	public void setAdListener(AdListener listener) { m_listener = listener; }

	public void loadAd(AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_listener != null) m_listener.onAdLoaded();
			}
		});
	}

	public void show() {
		Placeholder.show(m_context, Placeholder.text(m_context, "Advert"), new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (m_listener != null) m_listener.onAdClosed();
			}
		});
		if (m_listener != null) m_listener.onAdOpened();
	}
}
