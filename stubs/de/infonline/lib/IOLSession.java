// Stand-in for the INFOnline (IVW) measurement SDK: nothing is measured here.
package de.infonline.lib;

import android.content.Context;

public final class IOLSession {

	public static void initIOLSession(Context context, String offerIdentifier) {}

	public static void startSession() {}

	public static void onActivityStart() {}

	public static void onActivityStop() {}

	public static void logEvent(IOLEventType type, String code, String comment) {}
}
