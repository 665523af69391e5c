// Stand-in for Yahoo's search ads SDK: a load shows a plain placeholder for the query and reports one ad loaded.
package com.yahoo.search.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SearchAdView extends FrameLayout {
	public interface Listener {
		void onAdsLoaded(SearchAdView view, int count);
		void onAdsFailed(SearchAdView view, int errorCode);
	}

	private Listener m_listener;

	public SearchAdView(Context context) {
		super(context);
	}

	public void setListener(Listener listener) { m_listener = listener; }

	/**
	 * Always reports one ad and never calls onAdsFailed; Yahoo's SDK fetches ads for the query and
	 * can fail.
	 */
	public void loadAds(String query) {
		removeAllViews();
		final TextView placeholder = new TextView(getContext());
		placeholder.setText("Advert: " + query);
		placeholder.setBackgroundColor(Color.LTGRAY);
		addView(placeholder, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (m_listener != null) m_listener.onAdsLoaded(SearchAdView.this, 1);
			}
		});
	}

	public void destroy() {
		removeAllViews();
		m_listener = null;
	}
}
