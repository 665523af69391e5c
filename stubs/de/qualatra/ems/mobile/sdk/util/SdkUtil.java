// Stand-in for the G+J EMS SDK's context holder: nothing needs the context here.
package de.qualatra.ems.mobile.sdk.util;

import android.content.Context;

public final class SdkUtil {

	public static void setContext(Context context) {}
}
