package android.ext.util;

import java.io.File;

public final class RootTools {
	private static final String[] PATHS = { "/system/bin/", "/system/xbin/", "/sbin/", "/system/sbin/", "/vendor/bin/", "/su/bin/" };

	/**
	 * True when an "su" binary is found in one of the usual places.
	 */
	public static boolean isRootAvailable() {
		for (String path : PATHS) {
			if (new File(path + "su").exists())
				return true;
		}
		return false;
	}
}
