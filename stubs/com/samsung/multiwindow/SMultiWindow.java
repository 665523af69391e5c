// Stand-in for Samsung's multi-window SDK: not present, as on a plain device.
package com.samsung.multiwindow;

import android.content.Context;

public final class SMultiWindow {

	public static boolean isFeatureEnabled(Context context, int feature) {
		return false;
	}
}
