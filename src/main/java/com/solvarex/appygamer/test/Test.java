/*
 * Assigns this install to one A/B test group, drawn once at random and kept under "type" in the
 * "test" preferences. PERCENTS gives each group's chance in percent; whatever part of 100 they
 * leave uncovered stores group -1. getMode draws a group only when asked about id 0 or 2, reads
 * the stored value for other ids, and answers 'B' only when the stored group equals the id.
 */
package com.solvarex.appygamer.test;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;

import com.solvarex.appygamer.WizardActivity;

import java.util.Random;

public final class Test {
	static {
		// TODO: editable by developpers
		PERCENTS = new int[] {
			0 == WizardActivity.CATALOG_BY_DEFAULT ? 10 : 0,
			0,
			1 == WizardActivity.CATALOG_BY_DEFAULT ? 10 : 0,
			0,
		};
		NAMES = new String[] {
			"Onboarding without topics selection",
			"10 sessions with no ads",
			"Onboarding with topics selection",
			"No ads",
		};
	}

	private static final int[] PERCENTS;
	private static final String[] NAMES;

	public static void setType(Context ctx, int type) {
		SharedPreferences prefs = Preferences.getSharedPreferences(ctx, "test");
		prefs.edit().putInt("type", type).apply();
	}

	public static int getType(Context ctx) {
		SharedPreferences prefs = Preferences.getSharedPreferences(ctx, "test");
		// Integer.MAX_VALUE means no group has been drawn yet.
		return prefs.getInt("type", Integer.MAX_VALUE);
	}

	/**
	 * Synchronized so two concurrent first calls cannot both draw a group and overwrite each
	 * other's result.
	 */
	private static synchronized int computeType(Context ctx, boolean allocate) {
		int type = getType(ctx);
		if (type == Integer.MAX_VALUE && allocate) {
			// generate one
			Random rnd = new Random();
			// With PERCENTS {10,0,0,0}, n from 0 to 9 gives group 0, and n from 10 to 99 finds no
			// group, so -1 is stored.
			int n = rnd.nextInt(100);
			type = -1;
			int s = 0;
			for (int i = 0; i < PERCENTS.length; i++) {
				s += PERCENTS[i];
				if (n < s) {
					type = i;
					break;
				}
			}
			setType(ctx, type);
		}
		return type;
	}

	// does controll is selected (A or B)
	public static char getMode(Context ctx, int id) {
		boolean need_alloc = (0 == id || 2 == id);
		int type = computeType(ctx, need_alloc);
		return (id == type) ? 'B' : 'A';
	}

	public static String getName(int type) {
		String name;
		switch (type) {
		case Integer.MAX_VALUE: name = "None"; break;
		case -1: name = "None"; break;
		// Any other type must lie within 0 to 3, or indexing NAMES throws.
		default: name = NAMES[type]; break;
		}
		return name;
	}
}
