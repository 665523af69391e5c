/*
 * Hands out a LayoutInflater that, below API 21, tries to build each inflated tag as its AppCompat
 * support-library counterpart.
 */
package android.ext.support;

import android.content.Context;
import android.ext.util.Config;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Constructor;

public final class LayoutInflaterCompat {
	private static final LayoutInflater.Factory FACTORY = new LayoutInflater.Factory() {
		// Maps a tag such as "Button" to AppCompatButton by reflection. Any failure, including a
		// name with a package prefix, returns null, so the inflater creates the view itself.
		public View onCreateView(String name, Context context, AttributeSet attrs) {
			View view = null;
			try {
				@SuppressWarnings("unchecked")
				Class<View> clazz = (Class<View>) Class.forName("android.support.v7.widget.AppCompat" + name);
				Constructor<View> constructor = clazz.getConstructor(Context.class, AttributeSet.class);
				view = constructor.newInstance(context, attrs);
			} catch (Exception e) {}
			return view;
		}
	};

	public static LayoutInflater from(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		if (Config.API_LEVEL < 21)
			if (inflater.getFactory() == null)
				inflater.setFactory(FACTORY);
		return inflater;
	}
}
