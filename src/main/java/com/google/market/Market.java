package com.google.market;

import android.content.Context;
import android.net.Uri;

import com.solvarex.appygamer.R;

public final class Market {

	public static String getDetailsUri(Context context) {
		return "market://details?id=" + context.getPackageName();
	}

	public static String getAppsUri(Context context) {
		return "market://search?q=pub:" + Uri.encode(context.getString(R.string.app_publisher));
	}

	/**
	 * The advertising id comes from Google Play services, which this build does not have: always null.
	 */
	public static String getAdvertisingId(Context context) {
		return null;
	}
}
