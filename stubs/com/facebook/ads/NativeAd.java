// Stand-in for Facebook Audience Network's native ad: a placeholder text ad without images that reports itself loaded.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {

	public static class Image {
		/**
		 * Always null here, unlike the SDK's images, which carry a URL.
		 */
		public String getUrl() {
			return null;
		}
	}

	public static class Rating {
		public double getValue() {
			return 0;
		}

		public double getScale() {
			return 5;
		}
	}

	private AdListener m_listener;
	private ImpressionListener m_impression;

	public NativeAd(Context context, String placementId) {}

	public void setAdListener(AdListener listener) {
		m_listener = listener;
	}

	public void setImpressionListener(ImpressionListener listener) {
		m_impression = listener;
	}

	public void loadAd() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_listener != null) m_listener.onAdLoaded(NativeAd.this);
			}
		});
	}

	public String getAdTitle() {
		return "Facebook ad";
	}

	public String getAdBody() {
		return "A placeholder for a sponsored post.";
	}

	public String getAdSocialContext() {
		return "Sponsored";
	}

	public Image getAdIcon() {
		return new Image();
	}

	public Image getAdCoverImage() {
		return new Image();
	}

	public Rating getAdStarRating() {
		return null;
	}

	public String getAdCallToAction() {
		return "Learn more";
	}

	/**
	 * Reports the impression at once, where the SDK waits for the view to show.
	 */
	public void registerViewForInteraction(View view, List<View> clickables) {
		if (m_impression != null) m_impression.onLoggingImpression(this);
	}

	public void unregisterView() {}

	public void destroy() {
		m_listener = null;
	}
}
