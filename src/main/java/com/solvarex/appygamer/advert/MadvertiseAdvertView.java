/*
 * Adapts MadvertiseView to AdvertView. The constructor configures the SDK view through a Bundle
 * with either a fullscreen or an mma banner type, no animation, no self-refresh and SDK location
 * off. It then centres the view inside a FrameLayout, which is what getView returns. Each refresh
 * stops the SDK's request thread, sets the current location and requests an ad for the site token.
 * onLoaded turns the outcome into notifySuccess or notifyFailure, while onError only logs.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.ext.support.ViewCompat;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.solvarex.appygamer.location.Locator;

import de.madvertise.android.sdk.MadvertiseView;

@SuppressWarnings("deprecation")
public class MadvertiseAdvertView extends AdvertView implements MadvertiseView.MadvertiseViewCallbackListener {
	
	private static final String LOG = "MAD_LOG";
	public static final String DEFAULT_SITE_TOKEN = "TestTokn";
	
	private MadvertiseView m_adview;
	private FrameLayout m_layout;
	
	public MadvertiseAdvertView(Activity activity, boolean interstitial) {
		super(16, "Madvertise");
		
		final Bundle bundle = new Bundle();
		bundle.putString("bannerType", interstitial ? "fullscreen" : "mma");
		bundle.putString("animation", "none");
		// A refresh time of zero leaves refreshing entirely to refreshImpl.
		bundle.putInt("secondsToRefresh", 0);
		bundle.putBoolean("isLocationEnabled", false);
		
		m_adview = new MadvertiseView(activity, bundle);
		m_adview.setCallbackListener(this);
		ViewCompat.setLayerType(m_adview, View.LAYER_TYPE_SOFTWARE); // Software layer: disable hardware acceleration
		
		m_layout = new FrameLayout(activity);
		m_layout.addView(m_adview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}
	
	public static void getDefaultParams(String[] params, boolean interstitial) {
		params[0] = DEFAULT_SITE_TOKEN;
		// The second parameter is never read, because refreshImpl ignores its second argument.
		params[1] = null;
	}
	
	@Override
	public boolean isOverlay() {
		return false;
	}
	
	@Override
	protected View getView() {
		return m_layout;
	}

	@Override
	protected void refreshImpl(String siteToken, String notused) {
		// Any request still running is stopped before a new one starts.
		m_adview.stopRequestThread();
		// Location is set statically on MadvertiseView, so the latest call applies to every
		// instance.
		MadvertiseView.setLocation(Locator.getLocation(m_adview.getContext()));
		m_adview.requestNewAd(siteToken); // Default: TestTokn
	}

	@Override
	public void onLoaded(boolean success, MadvertiseView adview) {
		if (success) {
			Log.d(LOG, "Ad load succeed");
			notifySuccess();
		} else {
			Log.d(LOG, "Ad load failed");
			notifyFailure();
		}
	}

	@Override
	public void onError(Exception error) {
		Log.e(LOG, Log.getStackTraceString(error));
	}

}
