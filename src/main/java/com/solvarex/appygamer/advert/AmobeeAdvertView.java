/*
 * Adapts the Amobee SDK to AdvertView in banner or interstitial mode. All instances share one
 * static AdManager, which the first instance to get that far creates. The manager has auto-refresh
 * turned off and uses one static listener, which finds the requesting view through the
 * placeholder's tag. In banner mode the constructor creates the placeholder, and each refreshImpl
 * sets the server URL and ad space, re-tags the placeholder and asks the manager for an ad. In
 * interstitial mode there is no placeholder, so each refresh creates a new AmobeeInterstitial with
 * this object as its listener and shows it once it is received.
 */
package com.solvarex.appygamer.advert;

import android.app.Activity;
import android.content.Context;
import android.ext.support.ViewCompat;
import android.location.Location;
import android.util.Log;
import android.view.View;

import com.amobee.adsdk.AdManager;
import com.amobee.adsdk.AmobeeAdPlaceholder;
import com.amobee.adsdk.AmobeeInterstitial;
import com.amobee.adsdk.AmobeeInterstitialListener;
import com.amobee.adsdk.IAmobeeListener;
import com.solvarex.appygamer.location.Locator;

@SuppressWarnings("deprecation")
public class AmobeeAdvertView extends AdvertView implements AmobeeInterstitialListener {
	
	private static final String LOG = "[a\u2022mo\u2022bee]";
	public static final String DEFAULT_SERVER_URL = "http://adserver-demo.amobee.com/upsteed/wap/adrequest";
	public static final String DEFAULT_ADSPACE = "10013";
	
	private static final IAmobeeListener LISTENER = new IAmobeeListener() {
		@Override
		public void amobeeOnAdRecieved(AmobeeAdPlaceholder ad) {
			Log.d(LOG, "Ad received");
			// The tag was set to the requesting view in refreshImpl. Clearing it after notifying
			// drops the placeholder's reference until the next request.
			AdvertView advert = (AdvertView) ad.getTag();
			advert.notifySuccess();
			ad.setTag(null);
		}

		@Override
		public void amobeeOnAdFailed(AmobeeAdPlaceholder ad) {
			Log.d(LOG, "Ad failed");
			AdvertView advert = (AdvertView) ad.getTag();
			advert.notifyFailure();
			ad.setTag(null);
		}

		@Override
		public void amobeeOnError() {
			Log.d(LOG, "Ad error");
		}

		@Override
		public void amobeeOnOverlay() {
			Log.d(LOG, "Ad overlay shown");
		}

		@Override
		public void amobeeOnOverlayDismissed() {
			Log.d(LOG, "Ad overlay dismissed");
		}

		@Override
		public void amobeeOnLeavingApplication() {
		}
	};
	
	/**
	 * Static and shared by every instance. It stays null when the SDK throws an Error during
	 * setup, and refreshImpl then reports failure.
	 */
	private static AdManager m_manager;
	private AmobeeAdPlaceholder m_placeholder;
	private Activity m_activity;
	
	public AmobeeAdvertView(Activity activity, boolean interstitial) {
		super(26, "Amobee");
		m_activity = activity;

		try {
			// Before DummyActivity exists, this starts it and returns the caller's activity.
			// Afterwards it returns the DummyActivity singleton.
			Context dummy = DummyActivity.getInstance(activity); // The SDK is given the DummyActivity instance once it exists
			if (m_manager == null) {
				m_manager = AdManager.getInstance(dummy);
				m_manager.setRefreshInterval(0); // Disable internal auto-refresh
				m_manager.setAmobeeListener(LISTENER);
				Location location = Locator.getLocation(dummy);
				if (location != null) {
					m_manager.parameters().setLocation(location);
				}
			}
			if (!interstitial) {
				m_placeholder = new AmobeeAdPlaceholder(dummy);
				m_placeholder.setTag(this);
				ViewCompat.setLayerType(m_placeholder, View.LAYER_TYPE_SOFTWARE); // Software layer: disable hardware acceleration
			}
		} catch (Error e) {
		}
	}
	
	/**
	 * The interstitial flag is ignored, so both modes get the same server URL and ad space. params
	 * must hold at least two slots.
	 */
	public static void getDefaultParams(String[] params, boolean interstitial) {
		params[0] = DEFAULT_SERVER_URL;
		params[1] = DEFAULT_ADSPACE;
	}
	
	@Override
	public boolean isOverlay() {
		return true;
	}
	
	@Override
	protected View getView() {
		return m_placeholder;
	}

	@Override
	protected void refreshImpl(String server, String adspace) {
		if(m_manager != null) {
			m_manager.setServerURL(server);
			if(m_placeholder != null) {
				m_placeholder.setAdSpace(adspace);
				// The tag is set again because the listener clears it after each result.
				m_placeholder.setTag(this);
				m_manager.getAd(m_placeholder);
			} else {
				AmobeeInterstitial interstitial = new AmobeeInterstitial();
				interstitial.setListener(this);
				interstitial.getInterstitial(adspace);
			}
		} else {
			Log.w(LOG, "Android 1.6 required");
			notifyFailure();
		}
	}

	@Override
	public void interstitialRecieved(AmobeeInterstitial interstitial) {
		Log.d(LOG, "Ad interstitial received");
		// Success is reported before the interstitial is shown, and the shown notification follows
		// the show call.
		notifySuccess();
		interstitial.show(m_activity);
		notifyInterstitialShown(m_activity);
	}

	@Override
	public void interstitialFailed(AmobeeInterstitial interstitial) {
		Log.d(LOG, "Ad interstitial received");
		notifyFailure();
	}

	@Override
	public void interstitialClosed(AmobeeInterstitial interstitial) {
		Log.d(LOG, "Ad interstitial closed");
		notifyInterstitialClosed(m_activity);
	}

	@Override
	public void interstitialClicked(AmobeeInterstitial interstitial) {
		Log.d(LOG, "Ad interstitial clicked");
	}
	
}
