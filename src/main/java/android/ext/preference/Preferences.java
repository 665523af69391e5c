package android.ext.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Preferences {
	/** The default preferences, the ones the settings screens write. */
	public static SharedPreferences getSharedPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SharedPreferences getSharedPreferences(Context context, String name) {
		return context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The file that Activity.getPreferences() of the given activity opens: its class name, less
	 * the package name and dot when it starts with them.
	 */
	public static SharedPreferences getSharedPreferences(Context context, Class<?> activity) {
		String name = activity.getName();
		String pkg = context.getPackageName();
		if (name.startsWith(pkg + "."))
			name = name.substring(pkg.length() + 1);
		return getSharedPreferences(context, name);
	}
}
