/*
 * Tests SplashActivity's start-up chain: which screen it opens, when it stops for a dialog or a
 * location request, and what it reads from the server session. launch() builds a new splash
 * through the full Robolectric lifecycle, destroying a previous one that is finishing. proceed()
 * then waits until it finishes, shows a dialog or requests a permission. It returns the started
 * intent only if the splash finished, so a test asserts null while the user is being asked.
 * answer() clicks a dialog button and waits again. Each test starts from a fresh process, and the
 * subscription purchase is cleared afterwards.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;

import com.android.vending.billing.InAppBillingService;
import com.solvarex.appygamer.cms.API;

import java.util.Arrays;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

public class SplashTest extends AppTest {

	/**
	 * The permission array the splash is expected to request, compared with assertArrayEquals.
	 */
	private static final String[] LOCATION = { "android.permission.ACCESS_COARSE_LOCATION" };
	private ActivityController<? extends SplashActivity> splash;

	@Before
	public void freshProcess() throws Exception {
		freshProcess(app);
	}

	@After
	public void unpaid() {
		InAppBillingService.setPurchased("subscription", false);
	}

	/** Starts the splash as Android would and runs its chain until it leaves or asks the user. */
	private Intent launch(Class<? extends SplashActivity> cls, Intent intent) {
		// Only a finishing splash is torn down, through pause, stop and destroy, before the next
		// is built.
		if (splash != null && splash.get().isFinishing())
			splash.pause().stop().destroy();
		splash = Robolectric.buildActivity(cls, intent).setup();
		return proceed();
	}

	/** The screen the splash left for, or null while it shows a dialog or waits. */
	private Intent proceed() {
		// && binds tighter than ||, so a dialog only ends the wait once it exists and is showing.
		waitFor(() -> splash.get().isFinishing() || dialog() != null && dialog().isShowing()
				|| shadowOf(splash.get()).getLastRequestedPermission() != null);
		return splash.get().isFinishing() ? nextStarted() : null;
	}

	private Intent answer(int button) {
		((AlertDialog) dialog()).getButton(button).performClick();
		return proceed();
	}

	private Intent launch() {
		return launch(SplashActivity.class, new Intent(app, SplashActivity.class));
	}

	private static String screen(Intent intent) {
		// Short name of the target, e.g. ".WizardActivity"; null passes through so null results
		// compare directly.
		return intent == null ? null : intent.getComponent().getShortClassName();
	}

	@Test
	public void firstStartGoesToWizardAndLaterStartsToHome() {
		// The server's SessionTimeout comes back through API.getInt("session_timeout") after the
		// session request.
		NewsServer.settings.put("SessionTimeout", "600000");
		NewsServer.currentVersion = "1.15"; // older than the app's: no update prompt
		Intent next = launch();
		assertEquals(".WizardActivity", screen(next));
		assertEquals(600000, API.getInt("session_timeout"));

		com.solvarex.appygamer.test.Test.setType(app, -1); // the A/B roll: the wizard with topics
		WizardActivity wizard = start(WizardActivity.class, next);
		GridView topics = (GridView) wizard.findViewById(R.id.results);
		waitFor(() -> topics.getAdapter() != null && topics.getChildCount() > 0);
		wizard.findViewById(R.id.start).performClick();
		idleFor(1000);
		topics.performItemClick(topics.getChildAt(0), 0, 0);
		wizard.findViewById(R.id.done).performClick();
		idleFor(1000);
		wizard.findViewById(R.id.later).performClick();
		assertEquals(".HomeActivity", screen(nextStarted()));

		// After the wizard is left with Later, a new launch goes straight to Home.
		assertEquals(".HomeActivity", screen(launch()));
	}

	@Test
	@Config(instrumentedPackages = "com.huawei")
	public void disclaimerOfAPreloadCancelFinishesAcceptGoesOn() {
		// First launch stops at the disclaimer; Cancel finishes the splash before any GetSession
		// request is sent.
		assertNull(launch());
		assertNull(answer(DialogInterface.BUTTON_NEGATIVE));
		assertTrue(splash.get().isFinishing());
		assertEquals(0, NewsServer.requests("/Config/GetSession").size());

		// Accepting goes on to the wizard, and the launch after that no longer asks.
		assertNull(launch());
		assertEquals(".WizardActivity", screen(answer(DialogInterface.BUTTON_POSITIVE)));
		assertEquals(".WizardActivity", screen(launch()));
	}

	@Test
	public void updatePromptForANewerVersionLaterGoesOnNowOpensTheStore() {
		NewsServer.currentVersion = "1.17";
		assertNull(launch());
		assertEquals(".WizardActivity", screen(answer(DialogInterface.BUTTON_NEGATIVE)));

		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
		// Registering a resolver makes the store intent resolvable, so Now can start it; nothing
		// else is started after it.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(store, new ResolveInfo());
		assertNull(launch());
		assertEquals(store.getData(), answer(DialogInterface.BUTTON_POSITIVE).getData());
		assertNull(nextStarted());
	}

	@Test
	public void noUpdatePromptForAnOlderVersionThatIsLaterAsText() {
		NewsServer.currentVersion = "1.9"; // older than the app's 1.16
		assertEquals(".WizardActivity", screen(launch()));
	}

	@Test
	public void locationRequestAndInterstitialSkippedForWizardAndPremium() {
		PackageInfo pkg = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Removes every requested permission containing LOCATION from the package info before
		// launching.
		pkg.requestedPermissions = Arrays.stream(pkg.requestedPermissions).filter(p -> !p.contains("LOCATION")).toArray(String[]::new);
		assertNull(launch());
		assertArrayEquals(LOCATION, shadowOf(splash.get()).getLastRequestedPermission().requestedPermissions);
		// A denied answer lets the splash go on to the wizard, with no interstitial view.
		splash.get().onRequestPermissionsResult(1234, LOCATION, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(".WizardActivity", screen(proceed()));
		assertNull(splash.get().findViewById(R.id.interstitial));

		// Wizard done and premium: straight to Home with no request and no interstitial; unpaid
		// again, the request comes back and granting leads Home with an interstitial.
		WizardActivity.setPending(app, false);
		InAppBillingService.setPurchased("subscription", true);
		assertEquals(".HomeActivity", screen(launch()));
		assertNull(splash.get().findViewById(R.id.interstitial));

		InAppBillingService.setPurchased("subscription", false);
		assertNull(launch());
		splash.get().onRequestPermissionsResult(1234, LOCATION, new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals(".HomeActivity", screen(proceed()));
		assertNotNull(splash.get().findViewById(R.id.interstitial));
	}

	@Test
	public void transparentRenewsTheSessionInBackgroundAndStartsAForwardedIntent() {
		Intent background = new Intent(app, SplashActivity.Transparent.class).putExtra("source", "background");
		// The "background" source renews the session and finishes without starting a screen.
		assertNull(launch(SplashActivity.Transparent.class, background));
		assertTrue(splash.get().isFinishing());
		assertEquals("background", NewsServer.requests("/Config/GetSession").get(0).get("Source"));

		Intent push = new Intent(app, SplashActivity.Transparent.class).putExtra("intent", new Intent(app, FlowActivity.class));
		// The forwarded intent is started carrying the source, and the wizard is no longer pending
		// afterwards.
		Intent next = launch(SplashActivity.Transparent.class, push.putExtra("source", "push"));
		assertEquals(".FlowActivity", screen(next));
		assertEquals("push", next.getStringExtra("source"));
		assertFalse(WizardActivity.isPending(app));

		assertEquals(".WizardActivity", screen(launch()));
		// A wizard left unfinished comes back.
		assertEquals(".WizardActivity", screen(launch()));
	}
}
