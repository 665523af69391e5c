// Stand-in for Samsung's virtual screen SDK: not present, as on a plain device.
package com.samsung.android.sdk.virtualscreen;

public class SVirtualScreen {

	public boolean isFeatureEnabled(int feature) {
		return false;
	}
}
