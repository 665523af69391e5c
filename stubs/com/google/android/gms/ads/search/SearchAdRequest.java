// Stand-in for Google Mobile Ads (play-services-ads): search ads request; the query is accepted and not used.
package com.google.android.gms.ads.search;

public final class SearchAdRequest {
	public static final class Builder {
		public Builder setQuery(String query) { return this; }
		public SearchAdRequest build() { return new SearchAdRequest(); }
	}
}
