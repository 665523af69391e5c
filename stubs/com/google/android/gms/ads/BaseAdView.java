// Stand-in for Google Mobile Ads (play-services-ads): the banner view; it loads a plain placeholder and reports loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BaseAdView extends FrameLayout {
	private AdSize m_size = AdSize.BANNER;
	private AdListener m_listener;

	protected BaseAdView(Context context) {
		super(context);
	}

	/**
	 * The ad unit id is ignored here, though the real view needs one before loading.
	 */
	public void setAdSize(AdSize size) { m_size = size; }
	public void setAdUnitId(String adUnitId) {}
	public void setAdListener(AdListener listener) { m_listener = listener; }

	/**
	 * Unlike the real SDK, which fetches over the network and may call onAdFailedToLoad, this
	 * always shows a grey placeholder and reports the ad as loaded.
	 */
	protected void load() {
		removeAllViews();
		final float density = getResources().getDisplayMetrics().density;
		final TextView placeholder = new TextView(getContext());
		placeholder.setText("Advert");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.LTGRAY);
		addView(placeholder, new LayoutParams((int) (m_size.getWidth() * density), (int) (m_size.getHeight() * density), Gravity.CENTER));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_listener != null) m_listener.onAdLoaded();
			}
		});
	}

	public void destroy() {
		removeAllViews();
		m_listener = null;
	}
}
