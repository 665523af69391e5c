/*
 * Stores the app's favorites list, saved news, per-news integer flags and provider filter as
 * private files, and keeps the on/off state and layout of fake favorites in SharedPreferences.
 * Every file read goes through openFileInput, which restores a region-suffixed backup copy when
 * the file is missing. Every save given null moves the current file into that backup instead of
 * writing. The load and save methods are synchronized on the class, log failures and never throw;
 * on failure the load methods return empty collections. A missing favorites or filter file is
 * fetched from the API and written back, except on the UI thread.
 */
package com.solvarex.appygamer.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.Config;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.util.SparseIntArray;

import com.solvarex.appygamer.SplashActivity;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Parser;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.cms.Writer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public final class Database {

	// falls back to the regional backup copy when the file is missing
	private static InputStream openFileInput(Context context, String name)
			throws IOException {
		try {
			return context.openFileInput(name);
		} catch (FileNotFoundException e) {
			// If there is no backup either, the first FileNotFoundException is rethrown, so
			// callers still see the file as missing.
			if (!restoreFile(context, name))
				throw e;
			return context.openFileInput(name);
		}
	}

	private static OutputStream openFileOutput(Context context, String name)
			throws IOException {
		return context.openFileOutput(name, Context.MODE_PRIVATE);
	}

	/**
	 * Backups are tied to the current region. For example, "favorites.xml" in region 3 becomes
	 * "favorites.xml.3". A region id of 0 or below gives null, which turns off both backup and
	 * restore.
	 */
	private static String getBackupName(Context context, String name) {
		int zone = API.getRegionId();
		return (zone > 0) ? name + "." + zone : null;
	}

	/**
	 * Moves the file aside rather than copying it. It returns false and leaves the file in place
	 * when there is no region. A missing source file is swallowed and also gives false.
	 */
	private static boolean backupFile(Context context, String name)
			throws IOException {
		boolean backup = false;
		try {
			String backupName = getBackupName(context, name);
			if (backupName != null) {
				copyFile(context, name, backupName);
				// Deleting the original is what makes the next openFileInput under the same region
				// fall through to restoreFile.
				context.deleteFile(name);
				backup = true;
			}
		} catch (FileNotFoundException ignore) {
		}
		return backup;
	}

	/**
	 * Does the reverse of backupFile: it copies the regional backup over the main file, then
	 * deletes the backup, so only one copy remains.
	 */
	private static boolean restoreFile(Context context, String name)
			throws IOException {
		boolean restore = false;
		try {
			String backup = getBackupName(context, name);
			if (backup != null) {
				copyFile(context, backup, name);
				context.deleteFile(backup);
				restore = true;
			}
		} catch (FileNotFoundException ignore) {
		}
		return restore;
	}

	/**
	 * Overwrites dst in 1 KB chunks. Both streams are closed even when the copy fails, with the
	 * output stream closed first.
	 */
	private static void copyFile(Context context, String src, String dst)
			throws IOException {
		InputStream in = context.openFileInput(src);
		try {
			OutputStream out = context.openFileOutput(dst, Context.MODE_PRIVATE);
			try {
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1)
					out.write(buf, 0, len);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The ten listed ids get a negative position made from their FAKE_IDS index. For example,
	 * -1005 sits at index 2 and gets -998, and -1000 at index 3 gets -997. The id -1002 is pushed
	 * to 9999, and any other id gets 0.
	 */
	private static int getDefaultPosition(Context context, int id) {
		int pos;
		switch (id) {
		default:
			pos = 0;
			break;
		case -1023:
		case -1022:
		case -1020:
		case -1017:
		case -1009:
		case -1008:
		case -1006:
		case -1005:
		case -1001:
		case -1000:
			pos = IntArray.indexOf(FAKE_IDS, id) - 1000;
			break;
		case -1002:
			pos = 9999;
			break;
		}
		return pos;
	}
	
	private static boolean isDefaultFakeFavorite(Context context, int id) {
		// Fake favorites with a default position are enabled, except for
		// some of them on installs from later versions
		boolean def = getDefaultPosition(context, id) < 0;
		if (def)
			switch (id) {
			case -1006:
				def = SplashActivity.getInstallVersion(context) < 500;
				break;
			case -1001:
				def = SplashActivity.getInstallVersion(context) < 400;
				break;
			}
		return def;
	}

	/**
	 * Unlike getKey, this key has no region suffix, so a value such as lastIdx is shared across
	 * regions. For example, tag id 42 gives "42.lastIdx".
	 */
	private static String getGlobalKey(Tag tag, String k) {
		return API.getTagId(tag.id) + "." + k;
	}

	private static String getKey(Tag tag, String k) {
		return API.getTagId(tag.id) + "." + k + "." + API.getRegionId();
	}

	/**
	 * Position, width and height are kept per region and read back as -1 when unset. _position
	 * comes from getDefaultPosition, and topIdx always restarts at 0.
	 */
	public static Tag loadFakeFavorite(Context context, int id) {
		Tag tag = Tag.makeTag(context, id, null, 0, null);
		SharedPreferences prefs = Preferences.getSharedPreferences(context,
				"notifs");
		tag.position = prefs.getInt(getKey(tag, "position"), -1);
		tag._position = getDefaultPosition(context, tag.id);
		tag.width = prefs.getInt(getKey(tag, "width"), -1);
		tag.height = prefs.getInt(getKey(tag, "height"), -1);
		tag.topIdx = 0;
		tag.lastIdx = prefs.getInt(getGlobalKey(tag, "lastIdx"), 0);
		return tag;
	}

	/**
	 * Only the values that loadFakeFavorite reads from "notifs" are written; _position and topIdx
	 * are not stored.
	 */
	public static void saveFakeFavorite(Context context, Tag tag) {
		SharedPreferences prefs = Preferences.getSharedPreferences(context,
				"notifs");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(getKey(tag, "position"), tag.position);
		editor.putInt(getKey(tag, "width"), tag.width);
		editor.putInt(getKey(tag, "height"), tag.height);
		editor.putInt(getGlobalKey(tag, "lastIdx"), tag.lastIdx);
		editor.apply();
	}

	// favorites: fake content
	private static final int[] FAKE_IDS = { -1014, -1015, -1005, -1000,
			-1006, -1017, -1008, -1009, -1020, -1022, -1023, -1001, -1003,
			-1016, -1018 };
	/**
	 * Indexed by -id - 1000, so -1000 reads slot 0 and -1005 reads slot 5. Each id in FAKE_IDS
	 * lands on a non-null slot.
	 */
	private static final String[] KEYS = new String[] { "all news", "scan",
			null, "breaking news", null, "top stories", "moods", null,
			"photos", "videos", null, null, null, null, "one feed", "digest",
			"profile", "trending", "most commented", null, "top10", null,
			"video", "startup", null, };

	/**
	 * An id whose slot is null throws. An id outside -1000..-1024 throws an array index exception
	 * instead.
	 */
	private static String getOldKey(int id) {
		String key = KEYS[-id - 1000];

		// Simple test
		if (key == null)
			throw new RuntimeException("Implementation error");

		return key;
	}

	/**
	 * Uses the raw id, not API.getTagId. For example, -1005 in region 2 gives "-1005.enabled.2".
	 */
	private static String getKey(int id) {
		// Simple test
		if (IntArray.indexOf(FAKE_IDS, id) == -1)
			throw new RuntimeException("Implementation error");

		return id + ".enabled." + API.getRegionId();
	}

	// favorites: fake content
	public static void setFakeFavorite(Context context, int id, boolean favorite) {
		// Writes to the default preferences, not the "notifs" file used for layout.
		SharedPreferences prefs = Preferences
				.getSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getKey(id), favorite);
		editor.apply();
	}

	public static boolean isFakeFavorite(Context context, int id) {
		Tag tag = Tag.makeTag(context, id, null, 0, null);
		// Tags that cannot be favorited, and ids the API maps to 0, are never favorites, whatever
		// the stored settings say.
		if (!tag.isFavoritable() || API.getTagId(id) == 0)
			return false;

		// --------------------------------------------------------------------------
		// Check explicit settings (old key first, then the regional one)
		// --------------------------------------------------------------------------
		SharedPreferences prefs = Preferences
				.getSharedPreferences(context);
		// Precedence runs from the regional key, to the old unregional key, to the built-in
		// default.
		boolean def = prefs.getBoolean(getOldKey(id),
				isDefaultFakeFavorite(context, id));
		return prefs.getBoolean(getKey(id), def);
	}

	public static synchronized ArrayList<Tag> loadFakeFavorites(Context context) {
		ArrayList<Tag> favorites = new ArrayList<Tag>();
		// The result follows FAKE_IDS order, not the stored positions.
		for (int id : FAKE_IDS)
			if (isFakeFavorite(context, id))
				favorites.add(loadFakeFavorite(context, id));
		return favorites;
	}

	// favorites
	public static synchronized ArrayList<Tag> loadFavorites(Context context) {
		ArrayList<Tag> favorites;
		try {
			try {
				InputStream in = openFileInput(context, "favorites.xml");
				try {
					favorites = Parser.parseTags(in, null);

					// Move a stored -1003 tag to its fake favorite setting
					Tag migrated = null;
					// Only the first matching tag is removed. The migration changes the returned
					// list and the preference, but the file itself changes only when saveFavorites
					// is next called.
					for (Tag tag : favorites)
						if (tag.id == API.getTagId(-1003)) {
							migrated = tag;
							break;
						}
					if (migrated != null) {
						favorites.remove(migrated);
						setFakeFavorite(context, -1003, true);
					}
				} finally {
					in.close();
				}
			} catch (FileNotFoundException ignore) {
				// The empty list is not saved, so a later load off the UI thread still fetches
				// from the API.
				if (Config.isOnUiThread()) {
					Log.w("Skipping API.getHome() call to avoid ANR");
					favorites = new ArrayList<Tag>();
				} else {
					favorites = API.getHome(context, null, 3, false);
					// Walking backwards means a removal never shifts an element that has not been
					// visited yet.
					for (int i = favorites.size() - 1; i >= 0; i--) {
						Tag tag = favorites.get(i);
						if (tag.isFake())
							favorites.remove(tag);
					}
					saveFavorites(context, favorites);
				}
			}
		} catch (Exception e) {
			Log.e(e);
			favorites = new ArrayList<Tag>();
		}
		return favorites;
	}

	public static synchronized void saveFavorites(Context context,
			ArrayList<Tag> favorites) {
		try {
			// Null means the list is moved to the regional backup. A later load under the same
			// region then restores it.
			if (favorites == null) {
				backupFile(context, "favorites.xml");
			} else {
				OutputStream out = openFileOutput(context, "favorites.xml");
				try {
					Writer.writeTags(out, favorites);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	// saved news
	public static synchronized ArrayList<News> loadNews(Context context) {
		ArrayList<News> news;
		try {
			InputStream in = openFileInput(context, "saved-news.xml");
			try {
				news = Parser.parseFlow(in, null);
			} finally {
				in.close();
			}
		} catch (FileNotFoundException ignore) {
			news = new ArrayList<News>();
		} catch (Exception e) {
			Log.e(e);
			news = new ArrayList<News>();
		}
		return news;
	}

	public static synchronized void saveNews(Context context,
			ArrayList<News> news) {
		try {
			if (news == null) {
				backupFile(context, "saved-news.xml");
			} else {
				OutputStream out = openFileOutput(context, "saved-news.xml");
				try {
					Writer.writeFlow(out, news);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	// news flags
	public static synchronized SparseIntArray loadNewsFlags(Context context) {
		SparseIntArray flags;
		try {
			flags = new SparseIntArray();
			try {
				InputStream in = openFileInput(context, "news.props");
				try {
					BufferedReader br = new BufferedReader(
							new InputStreamReader(in, "utf-8"));
					// Each line is "key=value" with both parts as decimal ints.
					for (String line; (line = br.readLine()) != null;) {
						// A line without '=' makes substring(0, -1) throw, and a non-numeric part
						// throws too. The outer catch then discards every flag already read and
						// returns an empty map.
						int i = line.indexOf('=');
						int key = Integer.parseInt(line.substring(0, i));
						int val = Integer.parseInt(line.substring(i + 1));
						flags.put(key, val);
					}
				} finally {
					in.close();
				}
			} catch (FileNotFoundException ignore) {
			}
		} catch (Exception e) {
			Log.e(e);
			flags = new SparseIntArray();
		}
		return flags;
	}

	public static synchronized void saveNewsFlags(Context context,
			SparseIntArray flags, int size) {
		try {
			if (flags == null) {
				backupFile(context, "news.props");
			} else {
				OutputStream out = openFileOutput(context, "news.props");
				try {
					BufferedWriter bw = new BufferedWriter(
							new OutputStreamWriter(out, "utf-8"));
					int len = flags.size();
					// SparseIntArray keeps its keys in ascending order, so this writes the size
					// entries with the largest keys, largest first. For example, 5 entries with
					// size 3 give max 2 and write indices 4, 3 and 2. A size of 0 or less writes
					// nothing.
					int max = Math.max(len - size, 0);
					for (int i = len - 1; i >= max; i--) {
						bw.write(flags.keyAt(i) + "=" + flags.valueAt(i));
						bw.newLine();
					}
					// Closing only the raw stream would not empty the BufferedWriter's buffer, so
					// without this flush the lines would be lost.
					bw.flush();
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}

	// default content provider filter
	public static synchronized ArrayList<Provider> loadFilter(Context context) {
		ArrayList<Provider> filter;
		try {
			try {
				InputStream in = openFileInput(context, "filter.xml");
				try {
					filter = Parser.parseProviders(in, true);
				} finally {
					in.close();
				}
			} catch (FileNotFoundException ignore) {
				// As with favorites, the UI thread gets an empty filter that is not saved. This
				// avoids a network call that could freeze the app.
				if (Config.isOnUiThread()) {
					Log.w("Skipping API.getProviders() call to avoid ANR");
					filter = new ArrayList<Provider>();
				} else {
					filter = API.getProviders(context, false);
					saveFilter(context, filter);
				}
			}
		} catch (Exception e) {
			Log.e(e);
			filter = new ArrayList<Provider>();
		}
		return filter;
	}

	public static synchronized void saveFilter(Context context,
			ArrayList<Provider> filter) {
		try {
			if (filter == null) {
				backupFile(context, "filter.xml");
			} else {
				OutputStream out = openFileOutput(context, "filter.xml");
				try {
					Writer.writeProviders(out, filter);
				} finally {
					out.close();
				}
			}
		} catch (Exception e) {
			Log.e(e);
		}
	}
}
