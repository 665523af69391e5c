// Stand-in for Samsung's virtual screen touch handler: there is no virtual screen to drag.
package com.samsung.android.sdk.virtualscreen;

import android.app.Activity;
import android.view.MotionEvent;

public class SVirtualScreenTouchHandler {

	public SVirtualScreenTouchHandler(Activity activity) {}

	public boolean onTouchEvent(MotionEvent event) {
		return false;
	}
}
