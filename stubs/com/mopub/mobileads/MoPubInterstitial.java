// Stand-in for the MoPub SDK's interstitial: loads at once and shows a plain full-screen placeholder, closed by a tap.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import placeholder.Placeholder;

public class MoPubInterstitial {

	public interface MoPubInterstitialListener {
		void OnInterstitialLoaded();
		void OnInterstitialFailed();
	}

	private final Activity m_activity;
	private MoPubInterstitialListener m_listener;
	private boolean m_ready;

	public MoPubInterstitial(Activity activity, String adUnitId) {
		m_activity = activity;
	}

	public void setFacebookSupported(boolean supported) {}

	public void setListener(MoPubInterstitialListener listener) {
		m_listener = listener;
	}

	/**
	 * This always succeeds on the main thread, while the real interstitial fetches over the
	 * network and can call OnInterstitialFailed.
	 */
	public void load() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				m_ready = true;
				if (m_listener != null) m_listener.OnInterstitialLoaded();
			}
		});
	}

	public boolean isReady() {
		return m_ready;
	}

	public void show() {
		Placeholder.show(m_activity, Placeholder.text(m_activity, "MoPub interstitial"), null);
	}

	public void destroy() {
		m_ready = false;
	}
}
