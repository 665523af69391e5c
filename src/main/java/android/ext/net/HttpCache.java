/*
 * Installs the platform HTTP response cache in a directory named http under the app cache dir,
 * limited to 10 MB. It can also flush that cache's pending writes.
 */
package android.ext.net;

import android.content.Context;
import android.ext.util.Log;
import android.net.http.HttpResponseCache;

import java.io.File;
import java.io.IOException;

/**
 * The HTTP response cache that HttpClient's connections use (max-stale requests read it).
 */
public final class HttpCache {
	private static final long MAX_SIZE = 10 * 1024 * 1024;

	public static synchronized void install(Context context) {
		// A cache that is already installed is kept. Being synchronized stops two callers from
		// installing at once.
		if (HttpResponseCache.getInstalled() == null) {
			try {
				HttpResponseCache.install(new File(context.getCacheDir(), "http"), MAX_SIZE);
			} catch (IOException e) {
				// A failure is only logged, and requests then run without a cache.
				Log.e("Could not install HTTP cache", e);
			}
		}
	}

	public static void flush() {
		HttpResponseCache cache = HttpResponseCache.getInstalled();
		// Nothing to flush when no cache is installed.
		if (cache != null)
			cache.flush();
	}
}
