package android.ext.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.ext.preference.Preferences;
import android.location.Location;

public final class LocationManager {

	/**
	 * Kept as a preference; location stays off until enabled here.
	 */
	public static void setEnabled(Context context, boolean enabled) {
		Preferences.getSharedPreferences(context).edit().putBoolean("location", enabled).apply();
	}

	private static boolean isEnabled(Context context) {
		return Preferences.getSharedPreferences(context).getBoolean("location", false);
	}

	/**
	 * The newest last known fix of all providers, or null when disabled, without permission or
	 * without any fix.
	 */
	public static Location getLocation(Context context) {
		if (!isEnabled(context) || (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
			return null;
		android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location result = null;
		for (String provider : manager.getAllProviders()) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null && (result == null || location.getTime() > result.getTime()))
					result = location;
			} catch (SecurityException e) {
				// provider not allowed
			}
		}
		return result;
	}
}
