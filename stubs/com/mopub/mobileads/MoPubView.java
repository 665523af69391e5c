// Stand-in for the MoPub SDK's banner view: shows a plain placeholder and reports it loaded.
package com.mopub.mobileads;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class MoPubView extends TextView {

	public interface OnAdLoadedListener {
		void OnAdLoaded(MoPubView adview);
	}

	public interface OnAdFailedListener {
		void OnAdFailed(MoPubView adview);
	}

	private OnAdLoadedListener m_loaded;

	public MoPubView(Context context) {
		super(context);
		setText("MoPub ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setFacebookSupported(boolean supported) {}

	public void setAutorefreshEnabled(boolean enabled) {}

	public void setAdUnitId(String adUnitId) {}

	public void setLocation(Location location) {}

	public void setOnAdLoadedListener(OnAdLoadedListener listener) {
		m_loaded = listener;
	}

	/**
	 * The failure listener is dropped because loads here never fail, unlike in the real view.
	 */
	public void setOnAdFailedListener(OnAdFailedListener listener) {}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_loaded != null) m_loaded.OnAdLoaded(MoPubView.this);
			}
		});
	}

	public void destroy() {}
}
