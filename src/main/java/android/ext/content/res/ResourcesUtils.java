/*
 * Reads theme attributes and turns them into resources: each getter resolves the attribute id
 * against the context's theme, then loads the resource the attribute points to. clearCache
 * releases cached resource data and is called on memory trim.
 */
package android.ext.content.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

public final class ResourcesUtils {

	public static void clearCache(Context context) {
		Resources resources = context.getResources();
		resources.updateConfiguration(resources.getConfiguration(), resources.getDisplayMetrics());
		resources.flushLayoutCache();
	}
	
	public static int getDimensionPixelSize(Context context, int resId) {
		TypedValue tv = new TypedValue();
		// With resolveRefs false, a reference attribute leaves the referenced resource id in
		// tv.data, which is then loaded.
		context.getTheme().resolveAttribute(resId, tv, false);
		return context.getResources().getDimensionPixelSize(tv.data);
	}
	
	public static Drawable getDrawable(Context context, int resId) {
		TypedValue tv = new TypedValue();
		context.getTheme().resolveAttribute(resId, tv, false);
		return context.getResources().getDrawable(tv.data);
	}
	
	public static int getColor(Context context, int resId) {
		TypedValue tv = new TypedValue();
		// Here references are followed, so tv.data holds the final color value itself.
		context.getTheme().resolveAttribute(resId, tv, true);
		return tv.data;
	}

    public static ColorStateList getColorStateList(Context context, int resId) {
        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(resId, tv, false);
        return context.getResources().getColorStateList(tv.data);
    }
}
