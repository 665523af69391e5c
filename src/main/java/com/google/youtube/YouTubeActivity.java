package com.google.youtube;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class YouTubeActivity {

	/**
	 * Plays the video in whatever handles YouTube links (the YouTube app or a browser).
	 */
	public static Intent createPlayVideoIntent(Context context, String videoId) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + videoId));
	}
}
