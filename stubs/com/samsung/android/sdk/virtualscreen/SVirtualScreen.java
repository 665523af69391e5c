// Stand-in for Samsung's virtual screen SDK: not present, as on a plain device, unless a test calls setPresent.
package com.samsung.android.sdk.virtualscreen;

public class SVirtualScreen {

	private static boolean present;

	public static void setPresent(boolean value) {
		present = value;
	}

	public boolean isFeatureEnabled(int feature) {
		return present;
	}
}
