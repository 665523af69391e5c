/*
 * Tests the settings and advanced preference screens and holds the click, shown and find helpers
 * that HelpTest also imports. click and shown walk the screen's root adapter, so they see only
 * preferences that are actually listed. Tests check the shared preferences written, the next
 * started activity and the requests NewsServer logged. Some tests restore the region or provider
 * filter at the end, because the app keeps these in statics that later tests share.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.ext.graphics.BitmapFactory;
import android.ext.preference.Preferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Provider;

import java.io.File;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SettingsTest extends AppTest {

	/** Clicks a shown preference through the screen's list, as a tap does. */
	static void click(android.preference.PreferenceActivity activity, String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		Preference preference = screen.findPreference(key);
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference) {
				activity.getListView().performItemClick(null, i, 0);
				// Runs what the click posted to the main looper before returning.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// A preference that is hidden or absent fails the test instead of silently clicking
		// nothing.
		fail(key + " not shown");
	}

	static boolean shown(android.preference.PreferenceActivity activity, String key) {
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				return true;
		return false;
	}

	/**
	 * Depth-first: returns the view itself if it matches, otherwise the first match among its
	 * children in order, or null when there is none.
	 */
	static <T extends View> T find(View view, Class<T> cls) {
		if (cls.isInstance(view))
			return cls.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), cls);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void settingsShowTheEditionAndKeepTheChoices() throws Exception {
		API.getSession(app, "test");
		SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		assertEquals("Current edition: United Kingdom", settings.findPreference("regions").getSummary().toString());

		click(settings, "night");
		assertTrue(Preferences.getSharedPreferences(app).getBoolean("night", false));
		click(settings, "providers");
		assertEquals(ProvidersActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(settings, "advanced");
		assertEquals(AdvancedActivity.class.getName(), nextStarted().getComponent().getClassName());

		// Unpaid: the subscription entry opens the offer and stays unchecked; the offer is in night mode.
		click(settings, "subscription");
		assertFalse(((CheckBoxPreference) settings.findPreference("subscription")).isChecked());
		Intent offer = nextStarted();
		assertEquals(SubscriptionActivity.class.getName(), offer.getComponent().getClassName());
		// The subscription offer opened from here must be in night mode, as switched on above.
		assertTrue(start(SubscriptionActivity.class, offer).isBlack());
	}

	@Test
	public void editionPickedFromTheServersEditionsRestartsTheAppOnIt() throws Exception {
		API.getSession(app, "test");
		SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		NewsServer.requests.clear();
		click(settings, "regions");
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(100);
		assertTrue(NewsServer.requests.isEmpty());
		assertNull(nextStarted());

		click(settings, "regions");
		ListView editions = ((AlertDialog) dialog()).getListView();
		// The current edition, United Kingdom, is preselected.
		assertEquals("United Kingdom", editions.getItemAtPosition(editions.getCheckedItemPosition()).toString());
		for (int i = 0; i < editions.getCount(); i++)
			if (editions.getItemAtPosition(i).toString().equals("France"))
				editions.performItemClick(null, i, 0);
		// Picking France sends GetConfig with RegionId 2 and OldRegionId 1, then starts an
		// activity to restart on it.
		waitFor(() -> nextStarted() != null);
		assertEquals("2", NewsServer.requests("/Config/GetConfig").get(0).get("RegionId"));
		assertEquals("1", NewsServer.requests("/Config/GetConfig").get(0).get("OldRegionId"));
		settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		assertEquals("Current edition: France", settings.findPreference("regions").getSummary().toString());
		API.getConfig(app, 1); // the region is kept by the app's statics for the tests after
	}

	@Test
	public void providersUnselectedFromSettingsAreSentAsTheFilter() throws Exception {
		API.getSession(app, "test");
		BaseActivity.clearFilter(app); // the app keeps the filter in a static, maybe from a test before
		click(start(SettingsActivity.class, new Intent(app, SettingsActivity.class)), "providers");
		// Built through a controller so that it can be paused; pausing sends UpdateProviders with
		// the unticked first provider as the filter.
		ActivityController<ProvidersActivity> controller = Robolectric.buildActivity(ProvidersActivity.class, nextStarted()).setup();
		ListView list = find(controller.get().getWindow().getDecorView(), ListView.class);
		// The provider list loads in the background.
		waitFor(() -> list.getCount() > 0);
		Provider first = (Provider) list.getItemAtPosition(0);
		list.performItemClick(null, 0, 0);
		controller.pause();
		waitFor(() -> !NewsServer.requests("/Flow/UpdateProviders").isEmpty());
		assertEquals("" + first.id, NewsServer.requests("/Flow/UpdateProviders").get(0).get("Filter"));
		BaseActivity.clearFilter(app);
	}

	@Test
	public void debugEntryOnlyOnceSwitchedOn() {
		assertFalse(shown(start(SettingsActivity.class, new Intent(app, SettingsActivity.class)), "debug"));
		// Switched on behind the About screen's password.
		Preferences.getSharedPreferences(app).edit().putBoolean("debug", true).commit();
		SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		click(settings, "debug");
		assertEquals(DebugActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void imageCacheSwitchOpensAndEmptiesTheDiskCache() throws Exception {
		API.getSession(app, "test");
		AdvancedActivity advanced = start(AdvancedActivity.class, new Intent(app, AdvancedActivity.class));
		// The image disk cache lives under the external cache directory when there is one,
		// otherwise under the internal one.
		File images = new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(), "images");
		String url = NewsServer.MEDIA_URL + "/media/cache-switch.png"; // in no screen, so not in the memory cache

		click(advanced, "cache");
		assertTrue(Preferences.getSharedPreferences(app).getBoolean("cache", false));
		assertNotNull(BitmapFactory.decodeUrl(app, url, true));
		// With the cache on, decoding the URL must leave more than one entry in the image
		// directory.
		assertTrue(images.list().length > 1);

		click(advanced, "cache");
		assertFalse(Preferences.getSharedPreferences(app).getBoolean("cache", true));
		// Switching the cache off must either remove the directory or leave at most one entry.
		assertFalse(images.exists() && images.list().length > 1);
	}
}
