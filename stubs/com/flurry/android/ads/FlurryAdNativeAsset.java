// Stand-in for Yahoo's native ads SDK (Flurry): one asset of a native ad.
package com.flurry.android.ads;

public final class FlurryAdNativeAsset {
	private final String m_value;

	FlurryAdNativeAsset(String value) { m_value = value; }

	public String getValue() { return m_value; }
}
