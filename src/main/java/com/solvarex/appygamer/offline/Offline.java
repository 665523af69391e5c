/*
 * Keeps the ids of the topics chosen for offline reading as one comma-joined string under "tags"
 * in the "offline" preferences. getTags reads the ids back and keeps only favorites that are still
 * offlinable, so ids of topics that are gone are ignored. showTagsChooser writes the string and
 * calls startService, which starts OfflineService only when there is a network and the string is
 * not empty. saveFlow starts the service for one topic.
 */
package com.solvarex.appygamer.offline;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.net.HttpClient;
import android.ext.preference.Preferences;
import android.ext.util.IntArray;
import android.util.DisplayMetrics;

import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.db.Database;

import java.util.ArrayList;

/**
 * Offline reading: the topics chosen for it are downloaded, articles and images, by
 * OfflineService into cms.Cache, which API reads when there is no network.
 */
public final class Offline {

	private Offline() {}

	/** Images are saved square, as large as the screen's shorter side. */
	public static int getPreferredImageSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Example: a 1080×1920 screen gives 1080 in either orientation.
		return Math.min(metrics.widthPixels, metrics.heightPixels);
	}

	private static SharedPreferences getPreferences(Context context) {
		return Preferences.getSharedPreferences(context, "offline");
	}

	static ArrayList<Tag> getFavorites(Context context) {
		ArrayList<Tag> favorites;
		if (context instanceof BaseActivity) {
			// The activity's list is copied, so the removals below leave it untouched.
			favorites = new ArrayList<Tag>(((BaseActivity) context).getFavorites(true));
		} else {
			favorites = Database.loadFavorites(context);
			// Without an activity, the fake favorites are placed ahead of the stored ones.
			favorites.addAll(0, Database.loadFakeFavorites(context));
		}
		// Walks backwards so that removing an entry does not shift the entries still to check.
		for (int i = favorites.size() - 1; i >= 0; i--)
			if (!favorites.get(i).isOfflinable())
				favorites.remove(i);
		return favorites;
	}

	/** The chosen topics, among the favorites. */
	static ArrayList<Tag> getTags(Context context) {
		int[] ids = IntArray.parse(getPreferences(context).getString("tags", ""), ",");
		ArrayList<Tag> tags = new ArrayList<Tag>();
		for (Tag tag : getFavorites(context))
			if (IntArray.indexOf(ids, tag.id) != -1)
				tags.add(tag);
		return tags;
	}

	private static void setTags(Context context, int[] ids) {
		getPreferences(context).edit().putString("tags", IntArray.toString(ids, ",")).apply();
	}

	/** Downloads the chosen topics, if any, when the network is there. */
	public static void startService(Context context) {
		// Nothing starts when the device is offline or when no choice has ever been stored.
		if (HttpClient.isConnected(context) && getPreferences(context).getString("tags", "").length() > 0)
			context.startService(new Intent(context, OfflineService.class));
	}

	/** Downloads this one topic now. */
	public static void saveFlow(Activity activity, Tag tag) {
		Intent intent = new Intent(activity, OfflineService.class);
		intent.putExtra("tag", tag);
		activity.startService(intent);
	}

	/** Lets the user pick the favorite topics kept for offline reading, then downloads them. */
	public static void showTagsChooser(final Activity activity) {
		final ArrayList<Tag> favorites = getFavorites(activity);
		final ArrayList<Tag> chosen = getTags(activity);
		final CharSequence[] names = new CharSequence[favorites.size()];
		final boolean[] checked = new boolean[favorites.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = favorites.get(i).name;
			// Ticks the topics that are already chosen; the match depends on Tag's equals.
			checked[i] = chosen.contains(favorites.get(i));
		}
		new AlertDialog.Builder(activity)
			.setTitle(R.string.options_offline)
			.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					// This array is shared with the OK handler; Cancel simply drops these changes.
					checked[which] = isChecked;
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Builds the new id list from the ticks in favorites order, replaces the
					// stored choice with it, and then starts the download at once.
					int[] ids = new int[0];
					for (int i = 0; i < checked.length; i++)
						if (checked[i])
							ids = IntArray.add(ids, favorites.get(i).id);
					setTags(activity, ids);
					startService(activity);
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}
}
