// Stand-in for the Helpshift SDK's log, which goes with support requests: here it goes to the Android log.
package com.helpshift;

public final class Log {

	public static void e(String tag, String message) {
		android.util.Log.e("Helpshift", tag + ": " + message);
	}
}
