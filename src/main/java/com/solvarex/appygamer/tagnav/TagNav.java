/*
 * Keeps one shared profile and read, rate and share counters for the current region. It reloads
 * them from file whenever the region id differs from the last one loaded. Each event first loads
 * the right region, updates the profile or a counter, then saves everything. train rebuilds the
 * profile from a news list, getScore and getTags expose what was learned, and syncAccount takes an
 * account's serialized profile when it has more reads.
 */
package com.solvarex.appygamer.tagnav;

import android.content.Context;
import android.ext.preference.Preferences;
import android.ext.util.Log;

import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public final class TagNav {
	private static final Profile PROFILE = new Profile();
	private static int READ_COUNT = 0;
	private static int RATE_COUNT = 0;
	private static int SHARE_COUNT = 0;
	/**
	 * Starting at -1 makes the first loadProfile call read the file, unless the region id is -1.
	 */
	private static int REGION_ID = -1;
	
	public static boolean isEnabled(Context context) {
		return Preferences.getSharedPreferences(context).getBoolean("tagnav", true);
	}

	public static Profile getProfile(Context context) {
		loadProfile(context);
		return PROFILE;
	}

	public static int getNbRead(Context context) {
		loadProfile(context);
		return READ_COUNT;
	}

	public static int getNbRate(Context context) {
		loadProfile(context);
		return RATE_COUNT;
	}

	public static int getNbShare(Context context) {
		loadProfile(context);
		return SHARE_COUNT;
	}

	public static void clearProfile(Context context) {
		PROFILE.clear();
		
		READ_COUNT = 0;
		RATE_COUNT = 0;
		SHARE_COUNT = 0;
		// Setting the region before saving stops saveProfile's loadProfile check from reloading
		// the old file over the cleared state.
		REGION_ID = API.getRegionId();
		
		saveProfile(context);
	}

	public static void loadProfile(Context context) {
		if (API.getRegionId() != REGION_ID) {
			int[]
			pRead = new int[1],
			pRate = new int[1],
			pShare = new int[1];
			
			// Clearing first means a file that fails before its categories are read does not leave
			// the previous region's categories behind.
			PROFILE.clear();
			PROFILE.load(context, pRead, pRate, pShare);
			
			READ_COUNT = pRead[0];
			RATE_COUNT = pRate[0];
			SHARE_COUNT = pShare[0];
			REGION_ID = API.getRegionId();
		}
	}

	public static void saveProfile(Context context) {
		loadProfile(context);
		
		PROFILE.save(context, READ_COUNT, RATE_COUNT, SHARE_COUNT);
	}

	public static void read(Context context, News news) {
		loadProfile(context);
		
		if (news.isProfilable())
			PROFILE.learn(news);
		
		READ_COUNT++;
		saveProfile(context);
	}

	public static void rate(Context context, News news) {
		loadProfile(context);
		RATE_COUNT++;
		saveProfile(context);
	}

	public static void share(Context context, News news) {
		loadProfile(context);
		SHARE_COUNT++;
		saveProfile(context);
	}

	public static long train(Context context, ArrayList<News> flow) {
		clearProfile(context);
		
		long start = System.currentTimeMillis();
		for (int i = flow.size()-1; i >= 0; i--) {
			News news = flow.get(i);
			PROFILE.learn(news);
			READ_COUNT++;
		}
		long end = System.currentTimeMillis();
		
		saveProfile(context);
		return end-start;
	}

	public static boolean isTrained(Context context) {
		return getNbRead(context) >= 50;
	}

	public static double getScore(Context context, News news) {
		loadProfile(context);
		return !news.isProfilable() ? 0.0 : PROFILE.getScore(news);
	}

	public static ArrayList<Tag> getTags(Context context, int size) throws Exception {
		loadProfile(context);
		ArrayList<Tag> tags = new ArrayList<Tag>();
		
		synchronized (PROFILE) {
			for (Category c: PROFILE.getCategories()) {
				// Each long-term weight is averaged over count and scaled by
				// ln(count)/ln(READ_COUNT). For example, count 10, READ_COUNT 100 and a summed
				// weight of 5 give 0.5 × 0.5 = 0.25, which becomes tag weight 250.
				Vector v = c.ltd.clone().mult(1d/c.count);
				v.mult(Math.log(c.count)/Math.log(READ_COUNT));
				
				for (Word w: v.words) {
					Tag tag = Tag.makeTag(null, w.id, "", 0, null);
					tag.weight = (int)(1000*w.weight);
					int index = tags.indexOf(tag);
					// A tag already collected from another category keeps the higher of the two
					// weights.
					if (index != -1) {
						Tag old = tags.get(index);
						if (tag.weight > old.weight) old.weight = tag.weight;
					} else {
						tags.add(tag);
					}
				}
			}
		}
		
		Collections.sort(tags, Tag.ORDER_BY_WEIGHT);
		
		while (tags.size() > size) {
			tags.remove(tags.size()-1);
		}
		
		API.getTagNames(context, tags);
		
		return tags;
	}

	public static String dump(Context context) throws Exception {
		loadProfile(context);
		
		StringBuffer buf = new StringBuffer();
		
		synchronized (PROFILE) {
			buf.append(PROFILE.getCategories().size()+" categories\n\n");
			
			// This gathers the categories' own Word objects rather than copies, so naming them
			// below changes what each category prints.
			Vector v = new Vector();
			for (Category c: PROFILE.getCategories()) {
				for (Word w: c.std.words) v.words.add(w);
				for (Word w: c.ltd.words) v.words.add(w);
			}
	
			ArrayList<Tag> tags = new ArrayList<Tag>();
			for (Word w: v.words) {
				Tag tag = Tag.makeTag(null, w.id, "", 0, null);
				if (!tags.contains(tag)) tags.add(tag);
			}
	
			API.getTagNames(context, tags);
			
			HashMap<Integer, String> map = new HashMap<Integer, String>();
			for (Tag tag: tags) map.put(tag.id, tag.name);
			
			for (Word w: v.words) w.name = map.get(w.id);

			for (Category c: PROFILE.getCategories())
				buf.append(c+"\n\n");
		}

		return buf.toString();
	}

	public static void syncAccount(Context context, Account account, boolean forceUpdate) {
		loadProfile(context);

		// Rate and share counts are always taken from the account, whether or not the profile data
		// is loaded.
		if (account.profileData != null && (account.nbRead > READ_COUNT || forceUpdate)) {
			int[]
			pRead = new int[1],
			pRate = new int[1],
			pShare = new int[1];

			try {
				ByteArrayInputStream in = new ByteArrayInputStream(account.profileData);
				Database.load(in, PROFILE, pRead, pRate, pShare);
			} catch (Exception e) {
				Log.e("Could not load profile", e);
			}

			READ_COUNT = pRead[0];
			// A mismatch is only logged, and the count read from the data is kept.
			if (READ_COUNT != account.nbRead) Log.w("Read count mismatch!");
		}
		
		RATE_COUNT = account.nbRate;
		SHARE_COUNT = account.nbShare;
		
		saveProfile(context);
	}
}
