/*
 * Tests SubscriptionActivity against the in-app billing service and the server session. A purchase
 * counts only once the billing service reports it. After that the offer screen changes its texts,
 * and ads() reports no banner and no pre-roll. A promotion end date from the session makes the
 * offer ask for the promo product. A region without store support hides the settings entry and
 * closes the offer after an error. unpaid() runs before and after every test so that purchases and
 * session settings don't carry over.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SubscriptionTest extends AppTest {

	@Before
	@After
	public void unpaid() throws Exception {
		NewsServer.reset();
		for (String sku : new String[] { "subscription2", "promo2" })
			InAppBillingService.setPurchased(sku, false);
		// The client is refreshed after the purchase flags change, and the session is renewed from
		// the reset server.
		BaseActivity.getBillingClient(app).refresh(null);
		API.getSession(app, "test");
	}

	@Test
	public void subscribingRemovesAdsAndPreRollsOnlyOnceTheStoreHasThePurchase() throws Exception {
		SubscriptionActivity offer = start(SubscriptionActivity.class, new Intent(app, SubscriptionActivity.class));
		assertEquals(app.getString(R.string.settings_subscription_summary), text(offer, R.id.status));
		// The store has no purchase yet, so a click leaves the user unpaid with the button still
		// reading Subscribe and both ads shown.
		offer.findViewById(R.id.subscribe).performClick();
		assertFalse(BaseActivity.isPremium(app));
		assertEquals(app.getString(R.string.subscribe), text(offer, R.id.subscribe));
		assertEquals("banner true, pre-roll true", ads());

		// With the store reporting the purchase, the same click shows the success dialog and flips
		// status, button and ads.
		InAppBillingService.setPurchased("subscription2", true);
		offer.findViewById(R.id.subscribe).performClick();
		assertEquals(app.getString(R.string.subscription_success), "" + shadowOf((AlertDialog) dialog()).getTitle());
		assertTrue(BaseActivity.isPremium(app));
		assertEquals("AppyGamer without ads (year)", text(offer, R.id.status));
		assertEquals(app.getString(R.string.unsubscribe), text(offer, R.id.subscribe));
		assertEquals("banner false, pre-roll false", ads());
	}

	@Test
	public void promotionDateChoosesTheProductAsked() throws Exception {
		// promo2 is bought, yet without a promotion end date in the session the click does not
		// make the user premium.
		InAppBillingService.setPurchased("promo2", true);
		SubscriptionActivity offer = start(SubscriptionActivity.class, new Intent(app, SubscriptionActivity.class));
		offer.findViewById(R.id.subscribe).performClick();
		assertFalse(BaseActivity.isPremium(app));
		// Once the renewed session carries PromotionEndDate2, the click yields premium through
		// promo2.
		NewsServer.settings.put("PromotionEndDate2", "2999-01-01");
		API.getSession(app, "test");
		offer.findViewById(R.id.subscribe).performClick();
		assertTrue(BaseActivity.getBillingClient(app).isPurchased("promo2"));
		assertTrue(BaseActivity.isPremium(app));
	}

	@Test
	public void withoutTheStoreSettingsHideTheEntryAndTheOfferCloses() throws Exception {
		// With RegionCode CN in a renewed session, settings has no subscription entry and the
		// offer opens with the not-supported error.
		NewsServer.settings.put("RegionCode", "CN");
		API.getSession(app, "test");
		assertNull(start(SettingsActivity.class, new Intent(app, SettingsActivity.class)).findPreference("subscription"));
		SubscriptionActivity offer = start(SubscriptionActivity.class, new Intent(app, SubscriptionActivity.class));
		AlertDialog error = (AlertDialog) dialog();
		assertEquals(app.getString(R.string.subscription_not_supported), "" + shadowOf(error).getMessage());
		error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted, after which the offer is finishing.
		idleFor(0);
		assertTrue(offer.isFinishing());
	}

	/** Whether a topic shows its banner and a video its pre-roll. */
	private String ads() throws Exception {
		Tag tag = Tag.makeTag(app, 104, "Football", 0, null);
		FlowActivity flow = start(FlowActivity.class, new Intent(app, FlowActivity.class).putExtra("arg0", tag));
		// Waits for the flow's items so that the banner's visibility is settled when read.
		waitFor(() -> flow.m_flow.getCount() > 0);
		News video = API.getNews(app, tag, 1036, null);
		Intent intent = new Intent(app, VideoActivity.class).putExtra("arg0", tag).putExtra("arg1", 0).putExtra("arg2", video);
		VideoActivity activity = start(VideoActivity.class, intent);
		// A pre-roll shows as any activity the video screen started for a result.
		return "banner " + flow.findViewById(R.id.banner).isShown() + ", pre-roll " + (shadowOf(activity).getNextStartedActivityForResult() != null);
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
