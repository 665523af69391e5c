// Stand-in for the InMobi SDK's interstitial: loads at once and shows a plain full-screen placeholder, closed by a tap.
package com.inmobi.monetization;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import placeholder.Placeholder;

public class IMInterstitial {

	/**
	 * There are only two states here; the real enum also has states such as loading and active,
	 * which this stub never reports.
	 */
	public enum State {
		INIT, READY
	}

	private final Activity m_activity;
	private IMInterstitialListener m_listener;
	private State m_state = State.INIT;

	public IMInterstitial(Activity activity, String appId) {
		m_activity = activity;
	}

	public void setIMInterstitialListener(IMInterstitialListener listener) {
		m_listener = listener;
	}

	public void loadInterstitial() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				m_state = State.READY;
				if (m_listener != null) m_listener.onInterstitialLoaded(IMInterstitial.this);
			}
		});
	}

	public State getState() {
		return m_state;
	}

	public void show() {
		Placeholder.show(m_activity, Placeholder.text(m_activity, "InMobi interstitial"), new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (m_listener != null) m_listener.onDismissInterstitialScreen(IMInterstitial.this);
			}
		});
		if (m_listener != null) m_listener.onShowInterstitialScreen(this);
	}
}
