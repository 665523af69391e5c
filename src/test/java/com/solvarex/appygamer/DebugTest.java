/*
 * Tests the debug preferences screen. Changing the region reloads the config and the session for
 * the new region and restarts Home in a cleared task. The preproduction switch stores the other
 * server's config. The advert test picker replaces the server's adverts with one chosen id or with
 * none, and shortcuts start the wizard and the tips at a chosen page. Preferences are clicked
 * through SettingsTest's click helper, and the server's recorded requests are read afterwards.
 */
package com.solvarex.appygamer;

import static com.solvarex.appygamer.SettingsTest.click;
import static com.solvarex.appygamer.SettingsTest.shown;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;

import com.solvarex.appygamer.advert.AdvertTest;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;

import java.util.ArrayList;
import java.util.Map;

import newsserver.NewsServer;

import org.junit.Test;

public class DebugTest extends AppTest {

	@Test
	public void regionChangeReloadsTheSessionForTheNewRegion() throws Exception {
		// A session exists before the screen opens, so the infos summary has a package and a
		// region to show.
		API.getSession(app, "test");
		DebugActivity debug = start(DebugActivity.class, new Intent(app, DebugActivity.class));
		assertEquals("Package 116, region 1", debug.findPreference("infos").getSummary().toString());
		// Clearing the recorded requests means index 0 below is the reload caused by the region
		// change.
		NewsServer.requests.clear();
		EditTextPreference region = (EditTextPreference) debug.findPreference("region");
		click(debug, "region");
		region.getEditText().setText("2");
		((AlertDialog) region.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] home = new Intent[1];
		// The one-element array lets the lambda keep the intent that ended the wait, since
		// nextStarted removes it from the queue.
		waitFor(() -> (home[0] = nextStarted()) != null);

		assertEquals(HomeActivity.class.getName(), home[0].getComponent().getClassName());
		// Home must start with exactly these two flags, so the old screens do not stay beneath it.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home[0].getFlags());
		Map<String, String> config = NewsServer.requests("/Config/GetConfig").get(0), session = NewsServer.requests("/Config/GetSession").get(0);
		assertEquals("2", config.get("RegionId"));
		assertEquals("1", config.get("OldRegionId"));
		assertEquals("2", session.get("RegionId"));
		assertTrue(debug.isFinishing());
		SettingsActivity settings = start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
		assertEquals("Current edition: France", settings.findPreference("regions").getSummary().toString());
		API.getConfig(app, 1); // the region is kept by the app's statics for the tests after
	}

	@Test
	public void preproductionSwitchTakesTheConfigFromThePreproductionServer() throws Exception {
		API.getSession(app, "test");
		DebugActivity debug = start(DebugActivity.class, new Intent(app, DebugActivity.class));
		NewsServer.requests.clear();
		click(debug, "preprod");
		waitFor(() -> nextStarted() != null);
		assertTrue(Preferences.getSharedPreferences(app).getBoolean("preprod", false));
		// Exactly one config request follows the switch.
		assertEquals(1, NewsServer.requests("/Config/GetConfig").size());
		assertEquals("http://preprod.service.example", Preferences.getSharedPreferences(app, "config").getString("GlobalService", null));
		click(debug, "preprod"); // and back
		waitFor(() -> nextStarted() != null);
		assertEquals("http://www.service.example", Preferences.getSharedPreferences(app, "config").getString("GlobalService", null));
	}

	@Test
	public void advertTestsReplaceTheServersAdverts() throws Exception {
		API.getSession(app, "test");
		DebugActivity debug = start(DebugActivity.class, new Intent(app, DebugActivity.class));
		// Worked example: with 5 ids of type 0, rows 0 to 5 are the header and ids, row 6 is None
		// and row 7 the banner header, so 8 is the first banner id.
		int banner = AdvertTest.getAvailableIds(0).length + 3; // rows: header, ids, None, then the banner header
		try {
			click(debug, "advert_test");
			((AlertDialog) dialog()).getListView().performItemClick(null, banner, 0);
			ok();
			assertTrue(((CheckBoxPreference) debug.findPreference("advert_test")).isChecked());
			ArrayList<Advert> adverts = API.getAdverts(app, "Bottom");
			assertEquals(1, adverts.size());
			// The single Bottom advert is the first banner id, the row that was picked.
			assertEquals(AdvertTest.getAvailableIds(1)[0], adverts.get(0).id);

			click(debug, "advert_test"); // then "None" for banners
			((AlertDialog) dialog()).getListView().performItemClick(null, banner + AdvertTest.getAvailableIds(1).length, 0);
			ok();
			assertFalse(((CheckBoxPreference) debug.findPreference("advert_test")).isChecked());
		} finally {
			// It runs in finally, so a failed assertion still leaves no test id behind for later
			// tests.
			AdvertTest.setTestId(1, 0);
		}
	}

	private void ok() {
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The short idle lets the work posted by the click run before the state is read.
		idleFor(10);
	}

	@Test
	public void shortcutsStartTheWizardAndTheTips() {
		DebugActivity debug = start(DebugActivity.class, new Intent(app, DebugActivity.class));
		assertFalse(shown(debug, "strict_mode"));
		click(debug, "wizard");
		((AlertDialog) dialog()).getListView().performItemClick(null, 1, 0);
		Intent wizard = nextStarted();
		assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
		assertEquals(1, wizard.getIntExtra("arg0", -1));
		click(debug, "tutorial");
		((AlertDialog) dialog()).getListView().performItemClick(null, 7, 0);
		Intent tip = nextStarted();
		assertEquals(TutorialActivity.class.getName(), tip.getComponent().getClassName());
		assertEquals(7, tip.getIntExtra("arg0", -1));
		assertEquals("test", tip.getStringExtra("arg1"));
	}
}
