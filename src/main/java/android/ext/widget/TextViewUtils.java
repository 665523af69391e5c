package android.ext.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public final class TextViewUtils {
	/**
	 * Tints one compound drawable (0 left, 1 top, 2 right, 3 bottom) with color; nothing when that
	 * drawable is unset.
	 */
	public static void setColorFilter(TextView view, int index, int color) {
		Drawable d = view.getCompoundDrawables()[index];
		if (d != null)
			d.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
	}
}
