// Stand-in for the adjust SDK: nothing is tracked here.
package com.adjust.sdk;

import android.app.Activity;

public final class Adjust {

	public static void onResume(Activity activity) {}

	public static void onPause() {}
}
