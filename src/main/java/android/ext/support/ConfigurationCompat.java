/*
 * Reads values from the current resource configuration: the smallest width in dp and the screen
 * layout size bucket.
 */
package android.ext.support;

import android.content.Context;
import android.content.res.Configuration;

public final class ConfigurationCompat {
	public static int smallestScreenWidthDp(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp;
	}

	/** One of Configuration.SCREENLAYOUT_SIZE_*. */
	public static int screenLayoutSize(Context context) {
		// The mask keeps only the size bits of screenLayout and drops the other layout flags.
		return screenLayout(context.getResources().getConfiguration()) & Configuration.SCREENLAYOUT_SIZE_MASK;
	}

	public static int screenLayout(Configuration config) {
		return config.screenLayout;
	}
}
