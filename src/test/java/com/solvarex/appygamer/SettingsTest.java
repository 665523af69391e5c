package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.ext.graphics.BitmapFactory;
import android.ext.preference.Preferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import com.solvarex.appygamer.cms.API;

import java.io.File;

import newsserver.NewsServer;

import org.junit.Test;

public class SettingsTest extends AppTest {

	/** Clicks a shown preference through the screen's list, as a tap does. */
	static void click(android.preference.PreferenceActivity activity, String key) {
		PreferenceScreen screen = activity.getPreferenceScreen();
		Preference preference = screen.findPreference(key);
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == preference) {
				activity.getListView().performItemClick(null, i, 0);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		fail(key + " not shown");
	}

	static boolean shown(android.preference.PreferenceActivity activity, String key) {
		ListAdapter adapter = activity.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (key.equals(((Preference) adapter.getItem(i)).getKey()))
				return true;
		return false;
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
		assertTrue(start(SubscriptionActivity.class, offer).isBlack());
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
		File images = new File(app.getExternalCacheDir() != null ? app.getExternalCacheDir() : app.getCacheDir(), "images");
		String url = NewsServer.MEDIA_URL + "/media/flag-uk.png";

		click(advanced, "cache");
		assertTrue(Preferences.getSharedPreferences(app).getBoolean("cache", false));
		assertNotNull(BitmapFactory.decodeUrl(app, url, true));
		assertTrue(images.list().length > 1);

		click(advanced, "cache");
		assertFalse(Preferences.getSharedPreferences(app).getBoolean("cache", true));
		assertFalse(images.exists() && images.list().length > 1);
	}
}
