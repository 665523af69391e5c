/*
 * Stores bitmaps on disk in a DiskLruCache keyed by the MD5 hex of each URL, writing them as PNG
 * on put and decoding them on get. open builds the instance and returns null if the cache
 * directory cannot be opened, so callers must check its result. get, put, touch and clear all go
 * through the same cache field and log I/O failures instead of throwing them. close sets that
 * field to null, so it must be the last call.
 */
package android.ext.graphics;

import android.content.Context;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public class BitmapDiskCache {
	
	private static final int VERSION = 1;
	/**
	 * Multiplied by the bytes of one full-screen four-byte-per-pixel bitmap to give the cache
	 * limit.
	 */
	private static final int MAX_SIZE = 10; // * screen size
	
	private DiskLruCache m_cache;

	private BitmapDiskCache(Context context) throws IOException {
		boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		// External storage is used when it is mounted, or when it is built in rather than
		// removable.
		boolean useExternalStorage = isExternalStorageMounted || !isExternalStorageRemovable();
		File externalCacheDir = useExternalStorage ? getExternalCacheDir(context) : null;
		File cacheDir = externalCacheDir != null ? externalCacheDir : context.getCacheDir();
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// A 1080x1920 screen gives 1080 * 4 * 1920 * 10 = 82,944,000 bytes, logged as 79M.
		int maxSize = metrics.widthPixels * 4 * metrics.heightPixels * MAX_SIZE;
		Log.d("Opening disk cache (" + maxSize / (1024 * 1024) + "M)");
		// One value per entry, at index 0; changing VERSION makes DiskLruCache discard entries
		// written under the old one.
		m_cache = DiskLruCache.open(new File(cacheDir, "images"), VERSION, 1, maxSize);
	}
	
	private boolean isExternalStorageRemovable() {
		try {
			// Looked up by reflection so this still runs where the method does not exist; any
			// failure counts as removable, which sends the cache to internal storage unless
			// external storage is mounted.
			Method method = Environment.class.getMethod("isExternalStorageRemovable");
			return (Boolean)method.invoke(null);
		}
		catch (Throwable e) {
			return true;
		}
	}
	
	private File getExternalCacheDir(Context context) {
		try {
			// On any reflection failure null makes the constructor fall back to the internal cache
			// directory.
			Method method = Context.class.getMethod("getExternalCacheDir");
			return (File)method.invoke(context);
		}
		catch (Throwable e) {
			return null;
		}
	}
	
	public static BitmapDiskCache open(Context context) {
		BitmapDiskCache cache = null;
		try {
			cache = new BitmapDiskCache(context);
		}
		catch (IOException e) {
			Log.e("Could not open disk cache", e);
		}
		return cache;
	}
	
	public synchronized void close() {
		if (m_cache != null) {
			Log.d("Closing disk cache");
			try {
				m_cache.close();
			}
			catch (IOException e) {
				Log.e("Could not close disk cache", e);
			}
			m_cache = null;
		}
	}
	
	private static final char[] DIGITS = {
			'0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	};
	
	/**
	 * Hashing gives a 32-character lowercase hex key whatever the URL's length or characters.
	 */
	private static String getKey(String url) {
		try {
			// get digest
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] data = md.digest(url.getBytes("UTF-8"));
			// convert to hexadecimal string
			return toString(data);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static String toString(byte[] data) {
		char[] buf = new char[data.length * 2];
		for (int i = 0, j = 0; i < data.length; i++) {
			// The byte is sign-extended here, but both masks keep only its low eight bits, so 0xAB
			// still becomes 'a' then 'b'.
			int value = data[i];
			buf[j++] = DIGITS[(value & 0xf0) >> 4];
			buf[j++] = DIGITS[value & 0x0f];
		}
		return new String(buf);
	}
	
	public Bitmap get(String url) {
		DiskLruCache.Snapshot snapshot;
		try {
			// A null snapshot means there is no entry for this URL, a plain miss.
			snapshot = m_cache.get(getKey(url));
			if (snapshot == null)
				return null;
		}
		catch (IOException e) {
			Log.e("Could not read " + url + " from disk cache", e);
			return null;
		}
		Bitmap bmp = null;
		try {
			InputStream in = snapshot.getInputStream(0);
			if (in == null)
				throw new IOException("Could not get InputStream");
			in = new BufferedInputStream(in);
			try {
				bmp = BitmapFactory.decodeStream(in);
				if (bmp == null)
					throw new IOException("BitmapFactory returned null");
			} finally {
				in.close();
			}
		} catch (OutOfMemoryError e) {
			Log.w("Out of memory error", e);
			return null;
		} catch (IOException e) {
			Log.e("Could not read " + url + " from disk cache", e);
			return null;
		} finally {
			// Runs on every path once a snapshot exists, including a failed decode, so the entry
			// is released.
			snapshot.close();
		}
		return bmp;
	}

	public void put(String url, Bitmap bmp) {
		DiskLruCache.Editor editor;
		try {
			editor = m_cache.edit(getKey(url));
			if (editor == null)
				throw new IOException("Could not get Editor");
		}
		catch (IOException e) {
			Log.e("Could not write " + url + " to disk cache", e);
			return;
		}
		try {
			OutputStream out = editor.newOutputStream(0);
			out = new BufferedOutputStream(out);
			try {
				// PNG is lossless, so the quality argument 0 has no effect.
				boolean success = bmp.compress(CompressFormat.PNG, 0, out);
				if (!success) throw new IOException("Bitmap compression failed");
			} finally {
				out.close();
			}
			// Committing only after the stream closes publishes the complete file; on any failure
			// abort discards the partial write.
			editor.commit();
		}
		catch (IOException e) {
			Log.e("Could not write " + url + " to disk cache", e);
			try {
				editor.abort();
			}
			catch (IOException ignore) {
			}
		}
	}

	public void touch(String url) {
		try {
			// A read moves the entry to the recent end.
			DiskLruCache.Snapshot snapshot = m_cache.get(getKey(url));
			if (snapshot != null)
				snapshot.close();
		}
		catch (IOException e) {
			Log.e("Could not touch " + url + " from disk cache", e);
		}
	}
	
	public void clear() {
		Log.d("Clearing disk cache");
		try {
			// DiskLruCache.delete also closes the cache, so this instance cannot serve further
			// reads or writes.
			m_cache.delete();
		}
		catch (IOException e) {
			Log.e("Could not clear disk cache", e);
		}
	}

}
