/*
 * Tests AboutActivity through the AppTest base (app, start, dialog, idleFor) and the NewsServer
 * fixture. The first test checks the version label, the URLs loaded in the licence and terms
 * dialogs, and the log line written by the contact action. The second plays the game that appears
 * after a quiet spell and checks that the score table stays best-first across an activity restart.
 * The third checks the logo-tap debug switch. play() drives one game to a target score by tapping
 * a grid of points until the licences button is enabled again.
 */
package com.solvarex.appygamer;

import static com.solvarex.appygamer.SettingsTest.find;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.ext.preference.Preferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.easter.EasterEgg;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AboutTest extends AppTest {

	@Test
	public void aboutShowsVersionLicencesTermsAndContact() throws Exception {
		// The terms URL is taken from the server's settings and must be loaded as given.
		NewsServer.settings.put("UrlCGU", "http://www.service.example/terms?v=2");
		API.getSession(app, "test");
		AboutActivity about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
		assertEquals("1.16", text(about, R.id.version));

		about.findViewById(R.id.licenses).performClick();
		// The licences dialog's WebView loads the bundled asset, which the next line checks holds
		// the licence text.
		assertEquals("file:///android_asset/licenses.html", shadowOf(find(dialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		assertTrue(new String(app.getAssets().open("licenses.html").readAllBytes()).contains("Apache License"));
		about.findViewById(R.id.cgu).performClick();
		assertEquals("http://www.service.example/terms?v=2", shadowOf(find(dialog().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());
		about.findViewById(R.id.contact).performClick();
		// The contact action is checked through the first log line written under that tag, which
		// names the conversation call and the "about" origin.
		String contact = ShadowLog.getLogsForTag("Helpshift").get(0).msg;
		assertTrue(contact, contact.startsWith("showConversation") && contact.contains("origin=about"));
	}

	@Test
	public void highScoresAreKeptBestFirst() {
		ActivityController<AboutActivity> first = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup();
		AboutActivity about = first.get();
		// After 30 seconds with no taps, the licences button turns into the game's Play button.
		idleFor(30000); // the game comes after a while without taps
		assertEquals("Play!", text(about, R.id.licenses));
		// Dots and spaces are normalised by the time the table is returned; the empty second row
		// shows only one score is stored.
		assertTrue(play(about, 2, "AAA").startsWith("RANK SCORE NAME\n1ST 2 AAA\n2ND \n"));
		assertTrue(play(about, 3, "BBB").startsWith("RANK SCORE NAME\n1ST 3 BBB\n2ND 2 AAA\n3RD \n"));
		// A score of 1 is below the best of 3, so no name dialog opens and play returns null.
		play(about, 1, null); // not above the best: no name asked
		assertEquals("Score: 1\nBest: 3", text(about, R.id.version));
		// The first activity is fully destroyed so the next one must rely on what was stored.
		first.pause().stop().destroy();

		about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
		about.findViewById(R.id.logo).performLongClick();
		// After the restart the current score is 0 but the best of 3 survived.
		assertEquals("Score: 0\nBest: 3", text(about, R.id.version));
		about.findViewById(R.id.cgu).performClick();
		// The terms button now shows the score table, which keeps both names in best-first order.
		assertTrue(message(dialog()).startsWith("RANK SCORE NAME\n1ST 3 BBB\n2ND 2 AAA\n3RD \n"));
	}

	@Test
	public void debugSwitchStaysBehindItsPassword() {
		AboutActivity about = start(AboutActivity.class, new Intent(app, AboutActivity.class));
		View logo = about.findViewById(R.id.logo);
		// Four taps on the logo open nothing.
		for (int i = 0; i < 4; i++)
			logo.performClick();
		assertNull(dialog());
		// The fifth tap opens the password prompt.
		logo.performClick();
		AlertDialog password = (AlertDialog) dialog();
		find(password.getWindow().getDecorView(), EditText.class).setText("letmein");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The short idle lets the toast for the refused password be posted.
		idleFor(10);
		assertEquals("Invalid password", ShadowToast.getTextOfLatestToast());
		// A wrong password leaves the debug flag off.
		assertFalse(Preferences.getSharedPreferences(app).getBoolean("debug", false));

		// Once on (behind the password), five taps turn it off.
		Preferences.getSharedPreferences(app).edit().putBoolean("debug", true).commit();
		// With debug on, five taps turn it off without a prompt.
		for (int i = 0; i < 5; i++)
			logo.performClick();
		// The default of true means a removed key would fail this check too, so the flag must be
		// stored as false.
		assertFalse(Preferences.getSharedPreferences(app).getBoolean("debug", true));
	}

	/** Plays a game to the given score, gives the name if asked, and returns the table then shown. */
	private String play(AboutActivity about, int score, String name) {
		// The game view is the first child of the activity's content view.
		EasterEgg egg = (EasterEgg) ((ViewGroup) about.getContentView()).getChildAt(0);
		// Kept so a game that asks no name can be checked to open no new dialog.
		Dialog before = dialog();
		about.findViewById(R.id.licenses).performClick();
		// Up to 500 rounds of 100 ms, about 50 seconds, while the licences button stays disabled
		// during the game.
		for (int t = 0; t < 500 && !about.findViewById(R.id.licenses).isEnabled(); t++) {
			idleFor(100);
			// Taps every 16 pixels, starting 48 pixels above the top edge, and stop as soon as the
			// target score is reached.
			for (int y = -48; y < egg.getHeight() && egg.getScore() < score; y += 16)
				for (int x = 0; x < egg.getWidth() && egg.getScore() < score; x += 16)
					egg.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		}
		// The score must match exactly, so overshooting the target fails the game too.
		assertEquals(score, egg.getScore());
		if (name == null) {
			assertSame(before, dialog());
			return null;
		}
		AlertDialog input = (AlertDialog) dialog();
		find(input.getWindow().getDecorView(), EditText.class).setText(name);
		input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The short idle lets the score table dialog appear after the name is given.
		idleFor(10);
		return message(dialog());
	}

	private static String text(AboutActivity about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}

	private static String message(Dialog dialog) {
		// Runs of no-break spaces, spaces and dots collapse to one space, so dot-padded columns
		// compare as "1ST 2 AAA".
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().replaceAll("[\u00a0 .]+", " ");
	}
}
