/*
 * Holds the categories learned from read news and persists them in a private file named after the
 * current region id. learn turns a news item into a tag vector and either opens a new category or
 * folds the vector into the closest ones. getScore rates a news item by its best category score.
 * The public methods lock the profile, and Database locks on it as well.
 */
package com.solvarex.appygamer.tagnav;

import android.content.Context;
import android.ext.util.Log;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Profile {
	private final ArrayList<Category> categories;
	
	public Profile() {
		categories = new ArrayList<Category>();
	}

	public synchronized void clear() {
		categories.clear();
	}

	public synchronized void load(Context context, int[] pRead, int[] pRate, int[] pShare) {
		try {
			InputStream in = context.openFileInput("TagNav.db."+API.getRegionId());
			InputStream buffered = new BufferedInputStream(in);
			Database.load(buffered, this, pRead, pRate, pShare);
		} catch (FileNotFoundException e) {
			clear();
		} catch (Exception e) {
			Log.e("Could not load profile", e);
		}
	}

	public synchronized void save(Context context, int nbRead, int nbRate, int nbShare) {
		try {
			OutputStream out = context.openFileOutput("TagNav.db."+API.getRegionId(), Context.MODE_PRIVATE);
			OutputStream buffered = new BufferedOutputStream(out);
			Database.save(buffered, this, nbRead, nbRate, nbShare);
		} catch (Exception e) {
			Log.e("Could not save profile", e);
		}
	}

	public synchronized void learn(News news) {
		Vector d = new Vector(news);
		if (d.words.size() == 0)
			return;

		double[] sims = new double[categories.size()];
		double max = 0d;
		int i = 0;
		for (Category c: categories) {
			double sim = c.similarity(d);
			if (sim > max) max = sim;
			sims[i++] = sim;
		}

		// A category at exactly 0.175 counts as a match here. With 8 categories and all sims below
		// 0.175, only the best ones (sim equal to max) absorb d. If every sim is 0, all of them
		// absorb it. For example, sims {0.1, 0.3, 0.2} with the cap at 0.175 update the second and
		// third categories.
		if (max < 0.175 && categories.size() < 8) {
			categories.add(new Category(d, 0.3));
		} else {
			if (max > 0.175) max = 0.175;
			i = 0;
			for (Category c: categories) {
				if (sims[i++] >= max)
					c.add(d, 0.3).trim(50);
			}
		}
	}

	public ArrayList<Category> getCategories() {
		return categories;
	}

	public synchronized double getScore(News news) {
		Vector d = new Vector(news);

		double max = 0;
		for (Category category: categories) {
			double sim = category.score(d, 0.5);
			if (sim > max) max = sim;
		}

		return max;
	}

}
