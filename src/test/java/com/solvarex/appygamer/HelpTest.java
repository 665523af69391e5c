/*
 * Checks the help screen's four entries. With a store registered for the app's details link, faq
 * logs a Helpshift call, and feedback, rate and apps each start a VIEW intent with the expected
 * data. Without a store, only faq and feedback are listed. click and shown come from SettingsTest
 * and walk the preference list as a tap would.
 */
package com.solvarex.appygamer;

import static com.solvarex.appygamer.SettingsTest.click;
import static com.solvarex.appygamer.SettingsTest.shown;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.market.Market;
import com.solvarex.appygamer.cms.API;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class HelpTest extends AppTest {

	@Test
	public void helpOpensFaqFeedbackAndTheStore() throws Exception {
		// The feedback URL is read from the server settings, so it is put there before getSession
		// fetches them.
		NewsServer.settings.put("UrlFeedback", "http://www.service.example/feedback?from=help");
		API.getSession(app, "test");
		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.android.vending";
		store.activityInfo.name = "Store";
		// A resolver for the market details intent is what lets rate and apps appear; the second
		// test leaves it out and expects both hidden.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(Market.getDetailsUri(app))), store);
		HelpActivity help = start(HelpActivity.class, new Intent(app, HelpActivity.class));

		click(help, "faq");
		// Under Robolectric the FAQ call shows only in the Helpshift log tag; its first entry must
		// name showFAQs and carry origin=faq.
		String faq = ShadowLog.getLogsForTag("Helpshift").get(0).msg;
		assertTrue(faq, faq.startsWith("showFAQs") && faq.contains("origin=faq"));
		click(help, "feedback");
		assertEquals("http://www.service.example/feedback?from=help", nextStarted().getDataString());
		click(help, "rate");
		assertEquals("market://details?id=com.solvarex.appygamer", nextStarted().getDataString());
		click(help, "apps");
		assertEquals("market://search?q=pub:Solvarex", nextStarted().getDataString());
	}

	@Test
	public void withoutAStoreOnlyFeedbackIsOffered() throws Exception {
		API.getSession(app, "test");
		HelpActivity help = start(HelpActivity.class, new Intent(app, HelpActivity.class));
		assertFalse(shown(help, "rate") || shown(help, "apps"));
		assertTrue(shown(help, "feedback") && shown(help, "faq"));
	}
}
