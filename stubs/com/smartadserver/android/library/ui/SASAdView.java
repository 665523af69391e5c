// Stand-in for the Smart AdServer SDK: SASAdView; a load shows a plain placeholder and reports loaded.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdElement;

import java.util.ArrayList;

public abstract class SASAdView extends FrameLayout {
	public interface AdResponseHandler {
		void adLoadingCompleted(SASAdElement adElement);
		void adLoadingFailed(Exception e);
	}

	public interface OnStateChangeListener {
		void onStateChanged(StateChangeEvent event);
	}

	public static class StateChangeEvent {
		public static final int VIEW_EXPANDED = 0, VIEW_HIDDEN = 2;
		private final int m_type;

		public StateChangeEvent(int type) { m_type = type; }

		public int getType() { return m_type; }
	}

	private final ArrayList<OnStateChangeListener> m_listeners = new ArrayList<OnStateChangeListener>();

	protected SASAdView(Context context) {
		super(context);
	}

	public void setExpandPolicy(int policy) {}
	public void setLocation(Location location) {}
	public void addStateChangeListener(OnStateChangeListener listener) { m_listeners.add(listener); }
	public void removeStateChangeListener(OnStateChangeListener listener) { m_listeners.remove(listener); }
	public void reset() { removeAllViews(); }
	public void onDestroy() { removeAllViews(); }

	protected void fireState(int type) {
		for (OnStateChangeListener listener : new ArrayList<OnStateChangeListener>(m_listeners))
			listener.onStateChanged(new StateChangeEvent(type));
	}

	protected TextView makePlaceholder() {
		final TextView placeholder = new TextView(getContext());
		placeholder.setText("Advert");
		placeholder.setGravity(Gravity.CENTER);
		placeholder.setBackgroundColor(Color.LTGRAY);
		return placeholder;
	}

	protected void show() {
		addView(makePlaceholder(), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Ignores the site, page, format, target and timeout, and always adds the placeholder and
	 * reports completion on the next main-loop turn; the Smart AdServer SDK requests an ad from
	 * its server and can call adLoadingFailed.
	 */
	public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler, int timeout) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				show();
				handler.adLoadingCompleted(new SASAdElement());
			}
		});
	}
}
