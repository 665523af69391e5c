/*
 * Exposes static device facts: API level, screen size bucket, orientation, whether the caller is
 * on the UI thread, and whether the app is a system app. Each reads the current configuration or
 * application info on every call.
 */
package android.ext.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Looper;

/**
 * Device facts; the app's own Config extends it.
 */
public class Config {
	public static final int API_LEVEL = Build.VERSION.SDK_INT;

	private static int screenSize(Context context) {
		// The mask keeps the size bucket: SMALL 1, NORMAL 2, LARGE 3, XLARGE 4.
		return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	/** Large screens and up. */
	public static boolean isTablet(Context context) {
		// Since the buckets are ordered, an XLARGE screen also counts as a tablet.
		return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** Extra large screens. */
	public static boolean isLarge(Context context) {
		return screenSize(context) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static boolean isOnUiThread() {
		// True only on the thread of the main looper.
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Installed as a system app. */
	public static boolean isSystem(Context context) {
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_SYSTEM) != 0;
	}
}
