package android.ext.graphics.drawable;

import android.content.Context;
import android.ext.graphics.BitmapFactory;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.concurrent.Executor;

public final class DrawableFactory {
	public static final Executor DEFAULT_EXECUTOR = BitmapFactory.DEFAULT_EXECUTOR;

	/**
	 * BitmapFactory.decodeUrl as a drawable: null when the bitmap is not had (without allowBlocking,
	 * when it is not cached).
	 */
	public static Drawable decodeUrl(Context context, String url, boolean allowBlocking) {
		Bitmap bitmap = BitmapFactory.decodeUrl(context, url, allowBlocking);
		return bitmap != null ? new BitmapDrawable(context.getResources(), bitmap) : null;
	}
}
