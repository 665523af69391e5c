/*
 * Loads bitmaps from URLs through three layers. The public decodeUrl checks BitmapMemoryCache,
 * decodeCachedUrl then checks an optional BitmapDiskCache, and the private decodeUrl picks the
 * first registered BitmapDecoder whose accept matches the URL. Decoded bitmaps are written to the
 * disk cache, then to the memory cache. The HTTP and file decoders are registered at class load,
 * and decoders added later with addDecoder are tried after them.
 */
package android.ext.graphics;

import android.content.Context;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.preference.Preferences;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class BitmapFactory {
	private static final ArrayList<BitmapDecoder> DECODERS = new ArrayList<BitmapDecoder>();
	static {
		addDecoder(new HttpDecoder());
		addDecoder(new FileDecoder());
	}
	
	private static final Properties HEADERS = new Properties();
	static {
		// max-stale lets the HTTP layer serve cached responses that are stale by up to this many
		// seconds.
		HEADERS.setProperty("Cache-Control", "max-stale=2678400");
	}
	
	// Skips by reading single bytes when the underlying stream refuses to skip
	private static class PatchInputStream extends FilterInputStream {
		
		public PatchInputStream(InputStream in) {
			super(in);
		}
		
		@Override
	    public long skip(long n) throws IOException {
	        long totalSkipped = 0;
	        while (totalSkipped < n) {
	            long skipped = in.skip(n-totalSkipped);
	            // A zero skip falls back to reading one byte; at end of stream the loop stops and
	            // returns fewer bytes than requested.
	            if(skipped == 0) {
	            	if(read() < 0) {
	            		break;
	            	}
	            	skipped = 1;
	            }
	            totalSkipped += skipped;
	        }
	        return totalSkipped;
	    }
	}
	
	public static class HttpDecoder implements BitmapDecoder {
		@Override
		public boolean accept(String url) {
			return url.startsWith("http://") || url.startsWith("https://");
		}
		@Override
		public Bitmap decodeUrl(Context context, String url) throws IOException {
			Log.d("Performing GET " + url);
			
			HttpConnection cnx = HttpClient.doRequest(context, HEADERS, url, null);
			try {
				InputStream in = new PatchInputStream(cnx.getInputStream());
				
				Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
				if(bitmap == null) {
					throw new IOException("BitmapFactory returned null");
				}
				return bitmap;
			} finally {
				// Runs whether decoding succeeds or throws, so the connection is released in both
				// cases.
				cnx.disconnect();
			}
		}
	}
	
	public static class FileDecoder implements BitmapDecoder {
		@Override
		public boolean accept(String url) {
			return url.startsWith("file://");
		}
		@Override
		public Bitmap decodeUrl(Context context, String url) throws IOException {
			String path = url.substring(7);
			InputStream in = new FileInputStream(path);
			try {
				in = new BufferedInputStream(in);
				
				Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(in);
				if(bitmap == null) {
					throw new IOException("BitmapFactory returned null");
				}
				return bitmap;
			} finally {
				in.close();
			}
		}
	}
	
	public static final Executor DEFAULT_EXECUTOR = Executors.newFixedThreadPool(3);
	
	private static int MAXIMUM_SIZE = 0;
	
	public static int getMaximumSize(Canvas canvas) {
		// A null canvas gets 2048 without caching, so the first real canvas still sets the value;
		// a canvas allowing 8192 caches 4096.
		if(MAXIMUM_SIZE == 0) {
			if(canvas == null) {
				return 2048;
			}
			MAXIMUM_SIZE = Math.min(canvas.getMaximumBitmapHeight(), 4096);
		}
		return MAXIMUM_SIZE;
	}
	
	private static int SAMPLE_SIZE = 0;
	
	public static void setSampleSize(int sampleSize) {
		SAMPLE_SIZE = sampleSize;
	}
	
	public static int getSampleSize(Context context) {
		// Setting 0 through setSampleSize forces recomputation. A 1080x1920 screen needs 8,294,400
		// bytes at 4 bytes per pixel; a 64 MiB heap (67,108,864) holds 8 such screens, under 10,
		// so the result is 2, while a 256 MiB heap holds 32, so it is 1.
		if(SAMPLE_SIZE == 0) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			final int MAX_MEMORY = (int) Runtime.getRuntime().maxMemory();
			final int IMAGE_SIZE = metrics.widthPixels * 4 * metrics.heightPixels;
			SAMPLE_SIZE = ((MAX_MEMORY / IMAGE_SIZE) < 10) ? 2 : 1;
		}
		return SAMPLE_SIZE;
	}
	
	public static void addDecoder(BitmapDecoder decoder) {
		DECODERS.add(decoder);
	}
	
	private static BitmapDecoder findDecoder(String url) {
		for(BitmapDecoder decoder : DECODERS) {
			if(decoder.accept(url)) {
				return decoder;
			}
		}
		return null;
	}
	
	public static Bitmap decodeUrl(Context context, String url, boolean allowBlocking) {
		Bitmap bitmap = null;
		if(url != null) {
			bitmap = BitmapMemoryCache.get(url);
			// Without allowBlocking only the memory cache is consulted, so a miss returns null
			// without touching disk or network.
			if(bitmap == null && allowBlocking) {
				bitmap = decodeCachedUrl(context, url);
				if(bitmap != null) {
					BitmapMemoryCache.put(url, bitmap);
				} else {
					bitmap = null;
				}
			}
		}
		return bitmap;
	}
	
	private static BitmapDiskCache DISK_CACHE;
	private static boolean DISK_CACHE_SET = false;
	
	/**
	 * Opens or closes (and empties) the disk cache. Until the first call it follows the "cache"
	 * preference.
	 */
	public static synchronized void setDiskCache(Context context, boolean enabled) {
		DISK_CACHE_SET = true;
		if(enabled && DISK_CACHE == null) {
			DISK_CACHE = BitmapDiskCache.open(context);
		} else if(!enabled && DISK_CACHE != null) {
			DISK_CACHE.clear();
			DISK_CACHE.close();
			DISK_CACHE = null;
		}
	}
	
	private static synchronized BitmapDiskCache getDiskCache(Context context) {
		// A null context leaves the flag unset, so the preference is read on a later call that has
		// a context; until then no disk cache is used.
		if(!DISK_CACHE_SET && context != null) {
			setDiskCache(context, Preferences.getSharedPreferences(context).getBoolean("cache", false));
		}
		return DISK_CACHE;
	}
	
	// The disk cache is used under the class lock, so setDiskCache never closes it mid-use.
	private static Bitmap decodeCachedUrl(Context context, String url) {
		Bitmap bitmap;
		synchronized(BitmapFactory.class) {
			BitmapDiskCache disk = getDiskCache(context);
			bitmap = disk != null ? disk.get(url) : null;
		}
		if(bitmap == null) {
			// Decoding happens outside the lock, so other threads are not blocked on it;
			// DISK_CACHE is re-read afterwards because setDiskCache may have closed it meanwhile.
			bitmap = decodeUrl(context, url);
			synchronized(BitmapFactory.class) {
				if(bitmap != null && DISK_CACHE != null) {
					DISK_CACHE.put(url, bitmap);
				}
			}
		}
		return bitmap;
	}
	
	private static Bitmap decodeUrl(Context context, String url) {
		// At most two attempts: OutOfMemoryError clears the memory cache and waits 500 ms before
		// retrying, EOFException retries once, and any other IOException returns null at once; an
		// unsupported URL throws IllegalArgumentException to the caller.
		for(int attempt = 0; attempt < 2; attempt++) {
			try {
				BitmapDecoder decoder = findDecoder(url);
				if(decoder == null) {
					throw new IllegalArgumentException("Unsupported URL: " + url);
				}
				return decoder.decodeUrl(context, url);
			} catch(OutOfMemoryError e) {
				if(attempt >= 1) {
					Log.e("Out of memory error", e);
					return null;
				}
				Log.w("Out of memory error, retry...");
				BitmapMemoryCache.clear();
				try { Thread.sleep(500); } catch(InterruptedException ex) { }
			} catch(EOFException e) {
				if(attempt != 0) {
					Log.e("Could not decode URL " + url, e);
					return null;
				}
				Log.w("CDN error, retry...");
			} catch(IOException e) {
				Log.e("Could not decode URL " + url, e);
				return null;
			}
		}
		return null;
	}
	
}
