package com.google.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.net.Uri;

import com.solvarex.appygamer.stats.Stats;

/**
 * Receives the market's install referrer (com.android.vending.INSTALL_REFERRER), keeps it and passes
 * it on to the stats.
 */
public class Tracker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final String referer = intent.getStringExtra("referrer");
		if (referer != null)
			Preferences.getSharedPreferences(context, "tracker").edit().putString("referrer", referer).apply();
		Stats.onTracker(context, intent);
	}

	public static String getReferer(Context context, String defaultValue) {
		return Preferences.getSharedPreferences(context, "tracker").getString("referrer", defaultValue);
	}

	/**
	 * The utm_source of the referrer, e.g. "google" for "utm_source=google&utm_medium=cpc"; null
	 * without one.
	 */
	public static String getRefererSource(Context context) {
		final String referer = getReferer(context, null);
		return (referer != null) ? Uri.parse("?" + referer).getQueryParameter("utm_source") : null;
	}
}
