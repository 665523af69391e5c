// Stand-in for the InMobi SDK's entry class: nothing to set up here.
package com.inmobi.commons;

import android.content.Context;
import android.location.Location;

public final class InMobi {

	public static String getVersion() {
		return "stand-in";
	}

	public static void initialize(Context context, String appId) {}

	public static void setCurrentLocation(Location location) {}
}
