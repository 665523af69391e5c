// Stand-in for Samsung's Rainbow preload partner check: not present, as on a plain device.
package com.samsung;

import android.content.Context;

public final class Rainbow {

	public static boolean isRainbow(Context context) {
		return false;
	}

	public static int getPackageId(Context context) {
		return 0;
	}
}
