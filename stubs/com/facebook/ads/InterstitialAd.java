// Stand-in for Facebook Audience Network's interstitial: loads at once and shows a plain full-screen placeholder, closed by a tap.
package com.facebook.ads;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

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

	public boolean show() {
		final Dialog dialog = new Dialog(m_context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		final TextView view = new TextView(m_context);
		view.setText("Facebook interstitial");
		view.setGravity(Gravity.CENTER);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				if (m_listener != null) m_listener.onInterstitialDismissed(InterstitialAd.this);
			}
		});
		dialog.show();
		if (m_listener != null) m_listener.onInterstitialDisplayed(this);
		return true;
	}

	public void destroy() {
		m_listener = null;
	}
}
