package com.solvarex.appygamer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solvarex.appygamer.widget.InternalBrowser;

/**
 * Opens a shared article link in the app: the link goes to the in-app browser through the
 * transparent splash, which starts the session with the source the link was shared with
 * (see withSource), then shows it.
 */
public class DeepLinkActivity extends Activity {

	/**
	 * Adds where the link is shared to (for example "whatsapp") to an article's share link.
	 */
	public static String withSource(Context context, String url, String source) {
		if (url == null || source == null)
			return url;
		return Uri.parse(url).buildUpon().appendQueryParameter("source", source).build().toString();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Uri uri = getIntent().getData();
		if (uri != null) {
			final Intent browser = new Intent(this, InternalBrowser.class);
			browser.putExtra("browser.intent.extra.URL", uri.toString());
			final Intent splash = new Intent(this, SplashActivity.Transparent.class);
			splash.putExtra("intent", browser);
			splash.putExtra("source", uri.isHierarchical() ? uri.getQueryParameter("source") : null);
			startActivity(splash);
		}
		finish();
	}
}
