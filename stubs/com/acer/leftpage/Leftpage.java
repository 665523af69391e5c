// Stand-in for Acer's launcher left page integration: not present, as on a plain device.
package com.acer.leftpage;

import android.content.Context;

public final class Leftpage {

	public static boolean isEnabled(Context context) {
		return false;
	}

	public static int getPackageId(Context context) {
		return 0;
	}
}
