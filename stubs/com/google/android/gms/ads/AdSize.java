// Stand-in for Google Mobile Ads (play-services-ads): AdSize, in dp.
package com.google.android.gms.ads;

/**
 * No equals override, unlike Google's AdSize, which compares dimensions.
 */
public final class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize FULL_BANNER = new AdSize(468, 60);
	public static final AdSize LEADERBOARD = new AdSize(728, 90);
	public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

	private final int m_width, m_height;

	public AdSize(int width, int height) {
		m_width = width;
		m_height = height;
	}

	public int getWidth() { return m_width; }
	public int getHeight() { return m_height; }
}
