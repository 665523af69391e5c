/*
 * Shows fullscreen YuMe video ads; the constructor rejects banner mode. attach() records the
 * parent FrameLayout, and refreshImpl posts YuMeSDK.showAd onto it with the VideoView and this
 * listener. The SDK callbacks use m_started to tell a played ad from one that never started. An
 * end or error after onStartAd closes the interstitial, while one before it reports failure.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.yume.android.YuMeSDK;

public class YuMeAdvertView extends AdvertView implements YuMeSDK.AdListener {
	
	// ----------------------------------------------------------------------------------------
	private final static String LOG = "YuMeAndroidSDK"; 
	
	public final static String DEFAULT_DOMAIN_ID = "704ahrCXFWy";
	public final static String DEFAULT_SERVER_URL = "http://shadow01.yumenetworks.com/";

	// ----------------------------------------------------------------------------------------
	private Activity m_activity;
	private VideoView m_video;
	private FrameLayout m_layout;
	private boolean m_started;
	
	// ----------------------------------------------------------------------------------------
	public YuMeAdvertView(Activity activity, boolean fullscreen) { 
		super(13, "YuMe");

		if (fullscreen) {
			m_activity = activity;
			// This VideoView is both the view returned by getView and the surface handed to
			// showAd.
			m_video = new VideoView(m_activity);
		} else
			throw new IllegalArgumentException("YuMe does not support banners");
	}
	
	// ----------------------------------------------------------------------------------------
	// AdvertView
	// ----------------------------------------------------------------------------------------
	public static void getDefaultParams(String result[], boolean fullscreen) {
		// The same defaults apply in both modes, with an empty second parameter.
		result[0] = DEFAULT_DOMAIN_ID;
		result[1] = "";
	}
	
	@Override
	public boolean isOverlay() {
		return true;
	}
	
	@Override
	protected View getView() {
		return m_video;
	}
	
	@Override
	protected void refreshImpl(String domainid, String url) {
		m_started = false;
		// m_layout is set only in attach(), so refreshImpl expects attach to have run. showAd runs
		// from the layout's message queue, and a false result is reported as failure.
		m_layout.post(new Runnable() {
			@Override
			public void run() {
				boolean success = YuMeSDK.showAd(m_activity, m_layout, m_video, YuMeAdvertView.this);
			
				if (!success)
					notifyFailure();
			}
		});
	}
	
	@Override
	public void attach(ViewGroup parent, ViewGroup.LayoutParams layoutParams) {
		// The height is forced to fill the parent, whatever the caller asked for.
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		super.attach(parent, layoutParams);
		// The parent must be a FrameLayout, or the cast throws ClassCastException.
		m_layout = (FrameLayout) parent;
	}
	
	@Override
	public void detach() {
		YuMeSDK.stopAd();
		// Clearing m_layout ends the link set up by attach().
		m_layout = null;
	}

	// ----------------------------------------------------------------------------------------
	// AdListener
	// ----------------------------------------------------------------------------------------
	@Override
	public void onPrefetchAd() { }

	@Override
	public void onFailedToPrefetchAd() { }

	@Override
	public void onStartAd() {
		Log.d(LOG, "Ad started");
		notifySuccess();
		// m_started is set only after success is reported. Later completion or error callbacks
		// read it to decide between closing and failure.
		m_started = true;
		notifyInterstitialShown(m_activity);
	}

	@Override
	public void onCompleteAd() {
		Log.d(LOG, "Ad completed");
		// Example: onStartAd then onCompleteAd closes the interstitial once, with m_started reset.
		// onCompleteAd without a start reports failure.
		if (m_started) {
			m_started = false;
			notifyInterstitialClosed(m_activity);
		} else
			notifyFailure();
	}

	@Override
	public void onError() {
		Log.d(LOG, "Ad error");
		if (m_started) {
			m_started = false;
			notifyInterstitialClosed(m_activity);
		} else
			notifyFailure();
	}

}
