// Stand-in for Google Mobile Ads (play-services-ads): DoubleClick for Publishers request; targeting is accepted and not used.
package com.google.android.gms.ads.doubleclick;

import android.location.Location;

public final class PublisherAdRequest {
	public static final class Builder {
		public Builder addKeyword(String keyword) { return this; }
		public Builder setLocation(Location location) { return this; }
		public PublisherAdRequest build() { return new PublisherAdRequest(); }
	}
}
