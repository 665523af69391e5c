// Stand-in for Facebook Audience Network's banner view: shows a plain placeholder and reports it loaded.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView implements Ad {

	private AdListener m_listener;

	public AdView(Context context, String placementId, AdSize size) {
		super(context);
		setText("Facebook ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	/**
	 * Always reports a load and never calls onError, unlike the SDK, which can fail.
	 */
	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_listener != null) m_listener.onAdLoaded(AdView.this);
			}
		});
	}

	public void destroy() {
		m_listener = null;
	}
}
