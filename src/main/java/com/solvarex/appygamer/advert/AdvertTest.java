/*
 * Builds static lookup tables for picking a test advert for each ad type, and turns a chosen test
 * id into an Advert that carries the provider's default parameters. The static block maps each
 * type to a label and to its candidate advert ids from AdvertView and NativeAds, and maps each id
 * to a display name. setTestId stores the choice for a type and getTestAdverts reads it back.
 */
package com.solvarex.appygamer.advert;

import android.content.Context;
import android.ext.util.IntArray;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.solvarex.appygamer.cms.Advert;

import java.util.ArrayList;

public final class AdvertTest {
	private static final SparseArray<String> TYPES = new SparseArray<String>();
	private static final SparseArray<int[]> IDS = new SparseArray<int[]>();
	private static final SparseArray<String> NAMES = new SparseArray<String>();
	/**
	 * Maps a type to its chosen test advert id. An absent type reads as 0 from SparseIntArray, and
	 * 0 means no test id.
	 */
	private static final SparseIntArray TEST_IDS = new SparseIntArray();

	static {
		TYPES.put(0, "Interstitial");
		TYPES.put(1, "Banner");
		TYPES.put(2, "Rectangle");
		TYPES.put(128, "Search ad");
		TYPES.put(256, "Bottom ad");
		TYPES.put(512, "Native ad");

		final int[] advertIds = AdvertView.getAvailableIds(false);
		final int[] affiliationIds = AdvertView.getAvailableIds(true);
		final int[] nativeAds = NativeAds.getAvailableIds();

		IDS.put(0, advertIds);
		IDS.put(1, advertIds);
		IDS.put(2, advertIds);
		IDS.put(128, new int[] { 52 });
		IDS.put(256, IntArray.remove(affiliationIds, 52));
		IDS.put(512, nativeAds);

		// Names are keyed by the id without the affiliation bit, so a later loop overwrites an
		// earlier one for the same number; for example, affiliation key 257 replaces the name of
		// id 1.
		for (int id : advertIds)
			NAMES.put(id, AdvertView.getName(id, false));
		for (int id : affiliationIds)
			NAMES.put(id, AdvertView.getName(id, true));
		for (int id : nativeAds)
			NAMES.put(id, NativeAds.getName(id));
	}

	public static int[] getAvailableTypes() {
		// SparseArray keys come out in ascending order: 0, 1, 2, 128, 256, 512.
		final int[] keys = new int[TYPES.size()];
		for (int i = 0; i < keys.length; i++)
			keys[i] = TYPES.keyAt(i);
		return keys;
	}

	public static String getTypeName(int type) {
		return TYPES.get(type);
	}

	public static int[] getAvailableIds(int type) {
		return IDS.get(type);
	}

	public static String getName(int id) {
		return NAMES.get(id);
	}

	/**
	 * Passing 0 clears the choice for the type instead of storing it.
	 */
	public static void setTestId(int type, int id) {
		if (id != 0)
			TEST_IDS.put(type, id);
		else
			TEST_IDS.delete(type);
	}

	public static int getTestId(int type) {
		return TEST_IDS.get(type);
	}

	public static boolean hasTestIds() {
		return TEST_IDS.size() > 0;
	}

	public static ArrayList<Advert> getTestAdverts(Context context, String _type) {
		final ArrayList<Advert> results = new ArrayList<Advert>();
		final int type = Advert.getType(_type);
		final int id = getTestId(type);
		// With no test id for the type, the list is returned empty.
		if (id != 0) {
			String[] defaultParams;
			// Native type 512 takes its defaults from NativeAds; every other type takes them from
			// AdvertView, which switches types 128 and 256 to the affiliation classes.
			if (type != 512)
				defaultParams = AdvertView.getDefaultParams(context, id, type);
			else
				defaultParams = NativeAds.getDefaultParams(context, id);
			final Advert advert = Advert.makeAdvert(id, _type, defaultParams[0], defaultParams[1]);
			results.add(advert);
		}
		return results;
	}
}
