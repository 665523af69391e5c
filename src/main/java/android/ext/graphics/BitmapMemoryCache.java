/*
 * Holds decoded bitmaps in one process-wide LRU cache keyed by URL, with the size budget counted
 * in bytes. Callers read and store through the static get and put methods, and clear empties the
 * cache.
 */
package android.ext.graphics;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Decoded bitmaps by URL, up to an eighth of the heap.
 */
public final class BitmapMemoryCache {
	/**
	 * The budget is in bytes because sizeOf returns byte counts. For example, a 256 MB heap gives
	 * 268435456 / 8 = 33554432 bytes.
	 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			// Least recently used entries are evicted once the byte total passes the budget.
			return bitmap.getByteCount();
		}
	};

	public static Bitmap get(String url) {
		return CACHE.get(url);
	}

	public static void put(String url, Bitmap bitmap) {
		CACHE.put(url, bitmap);
	}

	public static void clear() {
		CACHE.evictAll();
	}
}
