/*
 * Finds the device's most recent last-known location across every location provider and keeps it
 * in a static cache. getLocation is the entry point. The private helpers do the permission check
 * and the provider scan.
 */
package com.solvarex.appygamer.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.ext.util.Log;
import android.location.Location;
import android.location.LocationManager;

public final class Locator {

	private static Location m_location = null;

	private Locator() {
	}

	public static Location getLocation(Context context) {
		// Only a non-null fix is cached. When no fix was found, the provider scan runs again on
		// the next call.
		if (m_location == null)
			m_location = getLastKnownLocation(context);
		return m_location;
	}

	private static boolean hasPermission(Context context, String name) {
		return context.checkCallingOrSelfPermission(name) == PackageManager.PERMISSION_GRANTED;
	}

	private static Location getLastKnownLocation(Context context) {
		Location result = null;
		if (hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) || hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : locationManager.getAllProviders()) {
				try {
					Location location = locationManager.getLastKnownLocation(provider);
					// A missing result or a missing fix counts as time 0, so a fix whose time is 0
					// is never picked. For example, provider times 1000 and then 2000 leave the
					// 2000 fix.
					long otherTime = result != null ? result.getTime() : 0;
					long thisTime = location != null ? location.getTime() : 0;
					if (thisTime > otherTime)
						result = location;
				}
				catch (SecurityException e) {
					// ignore
				}
				catch (Exception e) {
					Log.e(e);
				}
			}
			if (result != null)
				Log.d("Location latitude=" + result.getLatitude() + " longitude=" + result.getLongitude());
		}
		return result;
	}
}
