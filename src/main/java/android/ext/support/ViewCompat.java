/*
 * Applies elevation, layer type and hover handling in ways that also run on older API levels.
 */
package android.ext.support;

import android.app.Activity;
import android.ext.util.Config;
import android.ext.view.WindowUtils;
import android.view.MotionEvent;
import android.view.View;

public final class ViewCompat {
	public static void setElevation(View view, int elevation) {
		if (Config.API_LEVEL >= 21) {
			view.setElevation(elevation);
		} else { // Add a content overlay just below the view instead
			// Below API 21, the overlay starts at the view's bottom edge, so top 0 and height 56
			// put it at 56.
			int top = view.getTop();
			int height = view.getHeight();
			// Before layout the height is 0, so the layout params height is used instead.
			if (height == 0)
				height = view.getLayoutParams().height;
			// Requires the view to belong to an Activity context.
			Activity activity = (Activity) view.getContext();
			WindowUtils.addContentOverlay(activity, top + height);
		}
	}

	/** type is a View.LAYER_TYPE_* value (1: software). */
	public static void setLayerType(View view, int type) {
		view.setLayerType(type, null);
	}

	public static void setOnHoverListener(View view, final OnHoverListener listener) {
		try {
			view.setOnHoverListener(new View.OnHoverListener() {
				@Override
				public boolean onHover(View view, MotionEvent event) {
					// Finger hovers are reported as unhandled without calling the listener, and
					// only pointer 0 is checked.
					return (event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER) ? false : listener.onHover(view, event);
				}
			});
		} catch (Error e) { // Hover listeners not available
		}
	}

	public interface OnHoverListener {
		public boolean onHover(View view, MotionEvent event);
	}
}
