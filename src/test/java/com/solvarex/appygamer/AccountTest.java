/*
 * Tests account creation, sign-in, sign-out, password recovery, email checks, social sign-in and
 * digest subscription against the NewsServer fixture. The tests read and write the fixture's
 * accounts map and request log directly. Each test starts signed out with a "test" API session and
 * GET_ACCOUNTS granted, and ends with the Facebook user and the account cleared. Helpers fill
 * dialog fields and press the positive button. submit waits until a shown dialog other than the
 * form, and not a progress dialog, is current, so results of background requests are read only
 * after they arrive.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.cms.API;

import newsserver.NewsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AccountTest extends AppTest {

	@Before
	public void signedOut() throws Exception {
		// Opens the API session before any activity starts and clears any stored account.
		API.getSession(app, "test");
		AccountManager.setAccount(app, null);
		shadowOf(app).grantPermissions("android.permission.GET_ACCOUNTS");
	}

	@After
	public void noUser() {
		// The Facebook user and the account would otherwise carry over into the next test.
		Facebook.setUser(null);
		AccountManager.setAccount(app, null);
	}

	@Test
	public void createSignOutAndSignInAgain() {
		AccountActivity account = start(AccountActivity.class, new Intent(app, AccountActivity.class));
		account.findViewById(R.id.create).performClick();
		AlertDialog form = (AlertDialog) dialog();
		fill(form, R.id.firstname, "Ann");
		fill(form, R.id.lastname, "Lee");
		fill(form, R.id.email, "ann@mail.example");
		fill(form, R.id.password, "secret1");
		AlertDialog done = submit(form);
		assertEquals(app.getString(R.string.account_creation_ok_title), title(done));
		// The test reads the first stored server account as the one the form just created.
		NewsServer.Account created = NewsServer.accounts.values().iterator().next();
		// The digest value is 1 after creation.
		assertEquals("ann@mail.example secret1 1", created.email + " " + created.password + " " + created.digest);
		assertFalse(created.tags.isEmpty() || created.profile.isEmpty());
		assertEquals(created.id, AccountManager.getAccountId(app));
		// Pressing OK on the success message finishes the activity.
		press(done);
		assertTrue(account.isFinishing());

		account = start(AccountActivity.class, new Intent(app, AccountActivity.class));
		account.findViewById(R.id.disconnect).performClick();
		// Sign-out runs asynchronously, so the test polls until the account is disconnected.
		waitFor(() -> !AccountManager.isConnected(app));
		// Exactly one disconnect request reaches the server.
		assertEquals(1, NewsServer.requests("/Account/Disconnect").size());
		account.findViewById(R.id.connect).performClick();
		form = (AlertDialog) dialog();
		fill(form, R.id.email, "ann@mail.example");
		fill(form, R.id.password, "secret1");
		assertEquals(app.getString(R.string.account_login_ok_title), title(submit(form)));
		assertEquals(created.id, AccountManager.getAccountId(app));
	}

	@Test
	public void wrongPasswordOffersANewOneAndUnknownAddressOffersAnAccount() {
		account("bob@mail.example", "right1", 0);
		AccountActivity account = start(AccountActivity.class, new Intent(app, AccountActivity.class));
		AlertDialog prompt = signIn(account, "bob@mail.example", "wrong1");
		assertEquals(app.getString(R.string.account_wrong_password_title), title(prompt));
		assertFalse(AccountManager.isConnected(app));
		// OK on the wrong-password prompt opens a message offering a new password for the typed
		// address.
		AlertDialog forgot = press(prompt);
		assertEquals(app.getString(R.string.account_forgot, "bob@mail.example"), "" + shadowOf(forgot).getMessage());
		press(forgot);
		// The recovery request is sent in the background, so the test waits for it; its Email
		// field carries the address.
		waitFor(() -> NewsServer.requests("/Account/ForgotPassword").size() == 1);
		assertEquals("bob@mail.example", NewsServer.requests("/Account/ForgotPassword").get(0).get("Email"));

		// An address the server does not know yields the no-account title, and nothing is
		// connected.
		assertEquals(app.getString(R.string.account_no_account_title), title(signIn(account, "nobody@mail.example", "right1")));
		assertFalse(AccountManager.isConnected(app));
	}

	@Test
	public void emptyOrMalformedEmailIsRefusedBeforeAnyRequest() {
		AccountActivity account = start(AccountActivity.class, new Intent(app, AccountActivity.class));
		account.findViewById(R.id.connect).performClick();
		AlertDialog form = (AlertDialog) dialog();
		fill(form, R.id.password, "secret1");
		// Each pair is an input email and the name of the string resource expected in the refusal
		// message: an empty value, a domain without a dot, and no at sign.
		for (String[] c : new String[][] { { "", "account_email_empty" }, { "ann@mail", "account_email_invalid" }, { "ann.mail.example", "account_email_invalid" } }) {
			fill(form, R.id.email, c[0]);
			form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The resource id is looked up by name so the cases can stay in plain strings.
			int id = app.getResources().getIdentifier(c[1], "string", app.getPackageName());
			// The input email is the assertion message, so a failure names the case.
			assertEquals(c[0], app.getString(id), "" + shadowOf((AlertDialog) dialog()).getMessage());
		}
		// The form is still open and no connect request was sent for any case.
		assertTrue(form.isShowing());
		assertTrue(NewsServer.requests("/Account/Connect").isEmpty());
	}

	@Test
	public void socialSignInCancelledOrWithAnIdentity() throws Exception {
		AccountActivity account = start(AccountActivity.class, new Intent(app, AccountActivity.class));
		// With no Facebook user set, the attempt comes to nothing within half a second.
		account.findViewById(R.id.chooser).findViewWithTag("Facebook").performClick();
		idleFor(500);
		assertFalse(AccountManager.isConnected(app));
		assertTrue(NewsServer.requests("/Account/Connect").isEmpty());

		// org.json accepts single-quoted values and unquoted keys, so the identity can be written
		// inline.
		Facebook.setUser(new JSONObject("{id:'77',first_name:'Cy',last_name:'Po',email:'cy@mail.example'}"));
		account.findViewById(R.id.chooser).findViewWithTag("Facebook").performClick();
		// Waits for the confirmation form, which arrives with the identity's email already filled
		// in.
		waitFor(() -> dialog() != null && dialog().findViewById(R.id.confirm) != null);
		AlertDialog form = (AlertDialog) dialog();
		assertEquals("cy@mail.example", ((TextView) form.findViewById(R.id.email)).getText().toString());
		assertEquals(app.getString(R.string.account_creation_ok_title), title(submit(form)));
		// The stored account keeps the provider name and the identity's id.
		assertEquals("Facebook 77", AccountManager.getAccount(app).provider + " " + AccountManager.getAccount(app).uid);
	}

	@Test
	public void digestOptInIsStoredByUpdateAccountAndItsFailureShowsTheServersMessage() {
		NewsServer.Account c = account("dee@mail.example", "secret1", 0);
		// Signs in directly through AccountManager, with no dialog, before the digest screen
		// opens.
		AccountManager.connect(app, "MR", null, c.email, c.password, null, null);
		waitFor(() -> AccountManager.isConnected(app));
		DigestActivity digest = start(DigestActivity.class, new Intent(app, DigestActivity.class));
		TextView subscribe = (TextView) digest.findViewById(R.id.subscribe);
		assertEquals(app.getString(R.string.digest_subscribe), subscribe.getText().toString());
		subscribe.performClick();
		// Waits until the server account shows digest 1 and the progress dialog has closed.
		waitFor(() -> c.digest == 1 && !(dialog() instanceof ProgressDialog));
		assertEquals(app.getString(R.string.digest_subscribed_title), title((AlertDialog) dialog()));
		assertTrue(AccountManager.getAccount(app).digest);
		assertEquals(app.getString(R.string.digest_unsubscribe), subscribe.getText().toString());
		// With no accounts left on the server, the next update fails and the server's message is
		// shown as it is.
		NewsServer.accounts.clear();
		subscribe.performClick();
		waitFor(() -> !(dialog() instanceof ProgressDialog) && title((AlertDialog) dialog()).equals(app.getString(R.string.dialog_error_title)));
		assertEquals("Unknown account", "" + shadowOf((AlertDialog) dialog()).getMessage());
	}

	private static NewsServer.Account account(String email, String password, int digest) {
		NewsServer.Account c = new NewsServer.Account();
		// Ids count up from 900 with the map's size: the first account gets 900, the second 901.
		c.id = "" + (900 + NewsServer.accounts.size());
		c.email = email;
		c.password = password;
		c.firstName = "Bob";
		c.lastName = "Ray";
		c.digest = digest;
		NewsServer.accounts.put(c.id, c);
		return c;
	}

	private AlertDialog signIn(AccountActivity account, String email, String password) {
		account.findViewById(R.id.connect).performClick();
		AlertDialog form = (AlertDialog) dialog();
		fill(form, R.id.email, email);
		fill(form, R.id.password, password);
		return submit(form);
	}

	private static void fill(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	/** Presses OK on a form and returns the next message shown. */
	private AlertDialog submit(AlertDialog form) {
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The form is captured so the wait ends only when a different dialog, not a progress
		// dialog, is showing.
		waitFor(() -> dialog() != form && !(dialog() instanceof ProgressDialog) && dialog().isShowing());
		return (AlertDialog) dialog();
	}

	/** Presses OK and returns the latest dialog. */
	private AlertDialog press(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		return (AlertDialog) dialog();
	}

	private static String title(AlertDialog dialog) {
		// Concatenating with "" turns a null title into "null" instead of throwing.
		return "" + shadowOf(dialog).getTitle();
	}
}
