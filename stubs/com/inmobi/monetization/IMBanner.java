// Stand-in for the InMobi SDK's banner: shows a plain placeholder and reports it loaded.
package com.inmobi.monetization;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

import com.inmobi.commons.AnimationType;

public class IMBanner extends TextView {

	private IMBannerListener m_listener;

	public IMBanner(Activity activity, String appId, int adSize) {
		super(activity);
		setText("InMobi ad");
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setAnimationType(AnimationType type) {}

	public void setRefreshInterval(int seconds) {}

	public void setAppId(String appId) {}

	public void setIMBannerListener(IMBannerListener listener) {
		m_listener = listener;
	}

	/**
	 * This always reports success on the main thread, while the real banner fetches over the
	 * network and can call onBannerRequestFailed.
	 */
	public void loadBanner() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_listener != null) m_listener.onBannerRequestSucceeded(IMBanner.this);
			}
		});
	}

	public void stopLoading() {}

	public void destroy() {
		m_listener = null;
	}
}
