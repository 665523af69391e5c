/*
 * Extracts one fill colour from colour or gradient drawables. 0 means none.
 */
package android.ext.support;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public final class DrawableCompat {
	/** The fill color of a color or gradient drawable, else 0 (none). */
	public static int getColor(Drawable drawable) {
		if (drawable instanceof ColorDrawable)
			return ((ColorDrawable) drawable).getColor();
		if (drawable instanceof GradientDrawable) {
			// A gradient without a colour state list gives 0. Otherwise the state list's default
			// colour is used.
			ColorStateList colors = ((GradientDrawable) drawable).getColor();
			return colors != null ? colors.getDefaultColor() : 0;
		}
		return 0;
	}
}
