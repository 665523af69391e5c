/*
 * Tests WizardActivity in its topics variant, from the picking of topics to leaving for Home.
 * Before each test the process is fresh and the A/B type is set; afterwards no Facebook user is
 * left. open() starts the wizard and waits for the topic grid to fill. tap() clicks and runs 1 s
 * of clock, pick() toggles a grid item, and page() reads the slider's index. until() advances the
 * clock while polling. ok() confirms the next new dialog, so that chained sign-in dialogs can be
 * answered in turn.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;

import android.content.Intent;
import android.ext.widget.ViewSlider;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.GridView;

import com.facebook.android.Facebook;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.db.Database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WizardTest extends AppTest {

	private WizardActivity wizard;
	private GridView topics;

	@Before
	public void topicsVariant() throws Exception {
		freshProcess(app);
		// The A/B roll of a new install: the variant with topics.
		com.solvarex.appygamer.test.Test.setType(app, -1);
	}

	@After
	public void noUser() {
		Facebook.setUser(null);
	}

	/** Opens the wizard as the splash does and waits for its topics. */
	private void open() {
		open(new Intent(app, WizardActivity.class));
	}

	private void open(Intent intent) {
		wizard = start(WizardActivity.class, intent);
		topics = (GridView) wizard.findViewById(R.id.results);
		waitFor(() -> topics.getAdapter() != null && topics.getChildCount() > 0);
	}

	/** Waits with the clock running. */
	private void until(BooleanSupplier condition) {
		// idleFor runs inside the condition, so posted tasks advance on every poll.
		waitFor(() -> { idleFor(100); return condition.getAsBoolean(); });
	}

	/** Taps OK on the next dialog other than the one given. */
	private void ok(Dialog previous) {
		// Skips the dialog passed in, so confirming twice in a row waits for the second; null
		// accepts any showing dialog with a positive button.
		until(() -> dialog() != previous && dialog().isShowing() && dialog().findViewById(android.R.id.button1) != null);
		dialog().findViewById(android.R.id.button1).performClick();
	}

	private void tap(int id) {
		wizard.findViewById(id).performClick();
		idleFor(1000);
	}

	private void pick(int position) {
		topics.performItemClick(topics.getChildAt(position), position, 0);
	}

	private int page() {
		return ((ViewSlider) wizard.findViewById(R.id.slider)).getCurrentViewIndex();
	}

	/** Favourites kept from before, as the session stores the server's on a new install. */
	private ArrayList<Tag> earlier() {
		// A stored favourite the wizard must replace or keep, depending on the test.
		ArrayList<Tag> earlier = new ArrayList<Tag>(Arrays.asList(Tag.makeTag(app, 101, "Politics", 1, null)));
		Database.saveFavorites(app, earlier);
		return earlier;
	}

	@Test
	public void pickedTopicsAreTheFavouritesOfHome() {
		earlier();
		open();
		assertEquals("7", NewsServer.requests("/Search/GetTopTags").get(0).get("TopType"));
		tap(R.id.start);
		// Picks 0, 1 and 2, then 1 again to unpick it, leaving items 0 and 2 as the favourites
		// checked below.
		pick(0);
		pick(1);
		pick(2);
		pick(1);
		tap(R.id.done);
		assertEquals(2, page());
		assertTrue(((ViewGroup) wizard.findViewById(R.id.chooser)).getChildCount() > 0);
		tap(R.id.later);

		Intent home = nextStarted();
		assertEquals(".HomeActivity", home.getComponent().getShortClassName());
		// Home starts with CLEAR_TASK, so the wizard is not kept behind it.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		assertEquals(Arrays.asList(topics.getItemAtPosition(0), topics.getItemAtPosition(2)), Database.loadFavorites(app));
		assertFalse(WizardActivity.isPending(app));
	}

	@Test
	public void signingInOnTheLastPageEndsTheWizard() throws Exception {
		// A signed-in Facebook user for the sign-in chooser on the last page.
		Facebook.setUser(new JSONObject("{id:'42',first_name:'Ann',last_name:'Lee',email:'ann@mail.example'}"));
		// The splash's session brings the sign-in settings.
		SplashActivity splash = start(SplashActivity.class, new Intent(app, SplashActivity.class));
		waitFor(splash::isFinishing);
		open(nextStarted());
		tap(R.id.start);
		pick(0);
		tap(R.id.done);
		wizard.findViewById(R.id.chooser).findViewWithTag("Facebook").performClick();
		// The sign-in takes two dialogs, each confirmed in turn.
		ok(null);
		ok(dialog());
		until(() -> wizard.isFinishing());
		assertEquals(".HomeActivity", nextStarted().getComponent().getShortClassName());
		assertTrue(AccountManager.isConnected(app));
	}

	@Test
	public void withNoTopicPickedDoneOnlyWarnsAndLeavingKeepsTheEarlierFavourites() {
		ArrayList<Tag> earlier = earlier();
		open();
		assertTrue(wizard.getFavorites().isEmpty());
		tap(R.id.start);
		// Picking the same topic twice leaves none, so Done warns with a toast and the slider
		// stays on page 1 of its 2.
		pick(0);
		pick(0);
		tap(R.id.done);
		assertEquals(app.getString(R.string.wizard_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(1, page());
		assertEquals(2, ((ViewSlider) wizard.findViewById(R.id.slider)).getViewCount());

		// Back leaves without starting a screen, keeps the earlier favourites and leaves the
		// wizard pending.
		wizard.onBackPressed();
		assertNull(nextStarted());
		assertEquals(earlier, Database.loadFavorites(app));
		assertTrue(WizardActivity.isPending(app));
	}
}
