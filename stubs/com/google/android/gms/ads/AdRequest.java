// Stand-in for Google Mobile Ads (play-services-ads): AdRequest; targeting is accepted and not used.
package com.google.android.gms.ads;

import android.location.Location;

public final class AdRequest {
	public static final class Builder {
		public Builder addKeyword(String keyword) { return this; }
		public Builder setLocation(Location location) { return this; }
		public AdRequest build() { return new AdRequest(); }
	}
}
