// Stand-in for HTC's BlinkFeed launcher integration: not present, as on a plain device.
package com.htc.blinkfeed;

import android.content.Context;

public final class Blinkfeed {

	public static boolean isEnabled(Context context) {
		return false;
	}

	public static int getPackageId(Context context) {
		return 0;
	}

	public static boolean isChinaROM(Context context) {
		return false;
	}

	public static void onSubscriptionChanged(Context context, boolean subscribed) {}

	public static void onVideoViewed(Context context, Object news, Object tag) {}
}
