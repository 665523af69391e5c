/*
 * Looks up an attribute in the context's current theme and turns it into either a plain color
 * value or a ColorStateList loaded from resources.
 */
package android.ext.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.util.TypedValue;

public final class ResourceUtils {

	private ResourceUtils() {
	}

	public static int getColor(Context context, int resourceId) {
		TypedValue value = new TypedValue();
		Theme theme = context.getTheme();
		// Resolving references follows the attribute through to the final color, so data holds the
		// color itself.
		theme.resolveAttribute(resourceId, value, true);
		return value.data;
	}
	
	public static ColorStateList getColorStateList(Context context, int resourceId) {
		TypedValue value = new TypedValue();
		Theme theme = context.getTheme();
		// Without resolving references, data keeps the resource id the attribute points to, which
		// Resources then loads as a state list.
		theme.resolveAttribute(resourceId, value, false);
		Resources res = context.getResources();
		return res.getColorStateList(value.data);
	}

}
