/*
 * Loads drawables with a color filter applied, by default multiplying them by the theme's
 * colorBackground.
 */
package android.ext.support;

import android.content.Context;
import android.content.res.Resources;
import android.ext.content.res.ResourcesUtils;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;

public final class TintManager {
	public static Drawable getDrawable(Context context, int id) {
		int color = ResourcesUtils.getColor(context, android.R.attr.colorBackground);
		return getDrawable(context, id, color, Mode.MULTIPLY);
	}

	public static Drawable getDrawable(Context context, int id, int color, Mode mode) {
		Resources resources = context.getResources();
		Drawable drawable = resources.getDrawable(id);
		// mutate() gives this drawable its own state, so the filter does not spread to other
		// drawables loaded from the same resource.
		drawable.mutate().setColorFilter(color, mode);
		return drawable;
	}
}
