// Stand-in for the Mocean MAST SDK's ad view: a plain placeholder banner, or a full-screen placeholder interstitial whose tap is its close button.
package com.moceanmobile.mast;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class MASTAdView extends FrameLayout {

	private final boolean m_interstitial;
	private final Map<String, String> m_parameters = new HashMap<String, String>();
	private MASTAdViewDelegate.RequestListener m_requestListener;
	private MASTAdViewDelegate.ActivityListener m_activityListener;
	private Dialog m_dialog;

	public MASTAdView(Context context, boolean interstitial) {
		super(context);
		m_interstitial = interstitial;
		setBackgroundColor(Color.LTGRAY);
	}

	public Map<String, String> getAdRequestParameters() {
		return m_parameters;
	}

	/**
	 * The zone is ignored, so every request gets the same placeholder.
	 */
	public void setZone(int zone) {}

	public void setUseInternalBrowser(boolean internal) {}

	public void setUpdateInterval(int seconds) {}

	public void setCloseButtonCustomDrawable(Drawable drawable) {}

	public void setCloseButtonDelay(int seconds) {}

	public void setShowCloseButton(boolean show) {}

	public void setLocationDetectionEnabled(boolean enabled) {}

	public void setRequestListener(MASTAdViewDelegate.RequestListener listener) {
		m_requestListener = listener;
	}

	public void setActivityListener(MASTAdViewDelegate.ActivityListener listener) {
		m_activityListener = listener;
	}

	/**
	 * This always calls onReceivedAd on the main thread, while the real view requests an ad for
	 * the zone and can call onFailedToReceiveAd.
	 */
	public void update() {
		if (!m_interstitial && getChildCount() == 0) addView(placeholder("Mocean ad"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_requestListener != null) m_requestListener.onReceivedAd(MASTAdView.this);
			}
		});
	}

	public void showInterstitial() {
		final TextView view = placeholder("Mocean interstitial");
		// A tap acts as the close button, since setCloseButtonDelay and setShowCloseButton do
		// nothing in this stub.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (m_activityListener == null || !m_activityListener.onCloseButtonClick(MASTAdView.this)) closeInterstitial();
			}
		});
		m_dialog = new Dialog(getContext(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		m_dialog.setCancelable(false);
		m_dialog.setContentView(view);
		m_dialog.show();
	}

	public void closeInterstitial() {
		if (m_dialog != null) m_dialog.dismiss();
	}

	private TextView placeholder(String text) {
		final TextView view = new TextView(getContext());
		view.setText(text);
		view.setGravity(Gravity.CENTER);
		return view;
	}
}
