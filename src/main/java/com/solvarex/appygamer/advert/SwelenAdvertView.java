/*
 * Wraps the Swelen SDK as an AdvertView. refreshImpl creates a SwelenAdView with the current
 * location and this listener. The SDK then calls onAdLoaded, onAdError or onAdShow, and each
 * callback moves its work onto the UI thread. In banner mode, the loaded view replaces any earlier
 * one inside m_layout. That layout pauses and resumes its ad children when its window becomes
 * hidden or visible. In fullscreen mode m_layout is null, so every layout step is skipped and only
 * success or failure is reported.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.ext.support.ViewCompat;
import android.location.Location;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.solvarex.appygamer.location.Locator;
import com.swelen.ads.SwelenAdListener;
import com.swelen.ads.SwelenAdView;

public class SwelenAdvertView extends AdvertView implements SwelenAdListener {
	
	// ----------------------------------------------------------------------------------------
	private final static String LOG = "Swelen";

	public final static String DEFAULT_BANNER_UID = "13bebedc8e26312190c733bb0359c30a";
	public final static String DEFAULT_INTERSTITIAL_UID = "b880828e558c44b5f27a154af454415a";
	
	// ----------------------------------------------------------------------------------------
	private Activity m_activity;
	private FrameLayout m_layout;

	// ----------------------------------------------------------------------------------------
	@SuppressWarnings("deprecation")
	public SwelenAdvertView(Activity activity, boolean fullscreen) { 
		super(18, LOG);
		// Every view here is built with the activity returned by DummyActivity.getInstance, not
		// the one passed in.
		m_activity = DummyActivity.getInstance(activity);

		if (!fullscreen) {
			m_layout = new FrameLayout(m_activity) {
				// Tracks whether children are paused, so each visibility change pauses or resumes
				// only once. For example, going GONE then INVISIBLE pauses a single time.
				private boolean m_pause = false;
				
				@Override
				protected void onWindowVisibilityChanged(int visibility) {
					if (visibility != View.VISIBLE) {
						if (!m_pause)
							onPause();
						m_pause = true;
					} else {
						if (m_pause)
							onResume();
						m_pause = false;
					}
					super.onWindowVisibilityChanged(visibility);
				}
			};
		}
	}
	
	// ----------------------------------------------------------------------------------------
	// AdvertView
	// ----------------------------------------------------------------------------------------
	public static void getDefaultParams(String result[], boolean fullscreen) {
		// Swelen needs only the slot UID, so the second parameter is always null.
		if (!fullscreen) {
			result[0] = DEFAULT_BANNER_UID;
			result[1] = null;
		} else {
			result[0] = DEFAULT_INTERSTITIAL_UID;
			result[1] = null;
		}
	}
	
	@Override
	public boolean isOverlay() {
		return true;
	}
	
	@Override
	protected View getView() {
		return m_layout;
	}
	
	@Override
	protected void refreshImpl(String uid, String unused) {
		final Location location = Locator.getLocation(m_activity);
		// The new view is not added to the layout here. It reaches m_layout only through
		// onAdLoaded, which the listener set below triggers.
		SwelenAdView adview = new SwelenAdView(m_activity, uid, location);
		adview.setAdListener(this);
		
		// Software layer for the ad view
		ViewCompat.setLayerType(adview, View.LAYER_TYPE_SOFTWARE);
	}
	
	// --------------------------------------------------------------------------------------------
	private void onPause() {
		// The cast holds because onAdLoaded only ever adds SwelenAdView children.
		int count = m_layout.getChildCount();
		for (int index = 0; index < count; ++index) { 
			View view = m_layout.getChildAt(index);
			((SwelenAdView) view).pause();
		}
	}
	private void onResume() {
		int count = m_layout.getChildCount();
		for (int index = 0; index < count; ++index) {
			View view = m_layout.getChildAt(index);
			((SwelenAdView) view).resume();
		}
	}
	
	private void removeAllViews() {
		// Always takes index 0 until the layout is empty, because indices shift after each
		// removal. Each view is detached from the layout before destroy() and then loses this
		// listener.
		while (m_layout.getChildCount() > 0) {
			final SwelenAdView view = (SwelenAdView) m_layout.getChildAt(0);
			m_layout.removeViewAt(0);
			view.destroy();
			view.setAdListener(null);
		}
	}
	
	// ----------------------------------------------------------------------------------------
	// SwelenAdListener
	// ----------------------------------------------------------------------------------------
	@Override
	public Boolean onAdLoaded(final SwelenAdView adview) {
		Log.d(LOG, "Ad loaded");
		
		// We need to be on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Earlier ads are destroyed first, so the banner holds at most one centred ad
				// view. In fullscreen mode nothing is added.
				if (m_layout != null) {
					removeAllViews();
					m_layout.addView(adview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				} 
			}
		});

		return true;
	}

	@Override
	public void onAdError(final SwelenAdView adview, int error) {
		// Codes not listed here are not logged, but the cleanup and failure notice below still
		// run.
		switch (error) {
		case 1:
			Log.e(LOG, "Failed to connect to Swelen AdServer");
			break;
		case 2:
			Log.e(LOG, "Data received from Swelen AdServer are incorrect");
			break;
		case 3:
			Log.e(LOG, "No ad found for your slot UID");
			break;
		case 4:
			Log.e(LOG, "Failed to load one or more assets");
			break;
		case 5:
			Log.e(LOG, "Error while trying to play a video");
			break;
		case 6:
			Log.e(LOG, "Error while starting media server");
			break;
		case 7:
			Log.e(LOG, "Error displaying AdMob ads");
			break;
		case 66:
			Log.e(LOG, "Unknown error (" + error + ")");
			break;
		}
		
		// We need to be on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (m_layout != null)
					removeAllViews();
				// Failure is reported in both modes, after any banner children are cleared.
				notifyFailure();
			}
		});

		// Destroy the view 
		adview.destroy();
		// Detaches this listener from the failed view.
		adview.setAdListener(null);
	}

	@Override
	public void onAdShow(SwelenAdView adview) {
		Log.d(LOG, "Ad shown");
		
		// We need to be on the UI thread
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Success is reported when the ad is shown, not when it loads.
				notifySuccess();
			}
		});
	}

	@Override
	public void onAdClose(SwelenAdView adview) {
		Log.d(LOG, "Ad closed");
	}

	@Override
	public void onAdClick(SwelenAdView adview) {
		Log.d(LOG, "Ad click");
	}
	
	// --------------------------------------------------------------------------------------------
	@Override
	public void detach() { 
		// Banner children are destroyed before the base class detaches the view.
		if (m_layout != null)
			removeAllViews();
		super.detach();
	}
	
}
