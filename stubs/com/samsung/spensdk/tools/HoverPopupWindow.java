// Stand-in for Samsung's S Pen hover popup: a plain device has no pen hover, so nothing is shown.
package com.samsung.spensdk.tools;

import android.view.View;

public class HoverPopupWindow {

	public HoverPopupWindow(View anchor) {}

	public void setContentText(CharSequence text) {}

	public void setPopupGravity(int gravity) {}

	public void setPopupOffset(int x, int y) {}

	public void setAnimationStyle(int style) {}

	public void setTheme(boolean dark) {}
}
