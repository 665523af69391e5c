// Stand-in for Yahoo's native ads SDK (Flurry): error kinds.
package com.flurry.android.ads;

public enum FlurryAdErrorType {
	FETCH
}
