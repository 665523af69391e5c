/*
 * Opens ShareActivity's bottom sheet for article 1039 and checks the intent each target starts.
 * Before each test, the share-target cache is cleared, a session is opened, three apps are
 * installed in the shadow package manager and the article is fetched. After each test, the
 * Facebook, Twitter and Weibo sign-ins are reset. labels() starts a fresh sheet and lists its
 * targets with More expanded, and pick() does the same, taps one target and waits for the next
 * started intent. Tests then start the social activities with that intent to see whether they
 * post, prompt or finish.
 */
package com.solvarex.appygamer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.ext.os.ParcelableReference;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.Facebook;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.social.FacebookActivity;
import com.solvarex.appygamer.social.ShareProvider;
import com.solvarex.appygamer.social.TwitterActivity;
import com.solvarex.appygamer.social.WeChatActivity;
import com.solvarex.appygamer.social.WeiboActivity;
import com.twitter.android.TwitterClient;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTest {
	private static final String LINK = "http://www.service.example/article/1039";
	private News news;
	private ShareActivity sheet;

	@Before
	public void article() throws Exception {
		// The share targets are kept for the process; this run's apps are new.
		Field cache = ShareProvider.class.getDeclaredField("CACHE");
		cache.setAccessible(true);
		((Object[]) cache.get(null))[0] = null;
		API.getSession(app, "test");
		// Mail and Messages also handle mailto and sms links, while Notes only takes shared text.
		install("com.example.mail", "Mail", "mailto");
		install("com.example.sms", "Messages", "sms");
		install("com.example.notes", "Notes");
		news = API.getNews(app, Tag.makeTag(app, 104, "Sport", 0, null), 1039, null);
	}

	@After
	public void signedOut() {
		Facebook.setUser(null);
		TwitterClient.setUser(null);
		SsoHandler.setUser(0, null);
	}

	@Test
	public void articleSharedByMail() {
		// Facebook and Twitter are listed before the installed apps.
		assertEquals("[Facebook, Twitter, Mail, Messages, Notes]", labels().toString());
		Intent mail = pick("Mail");
		assertEquals("com.example.mail", mail.getComponent().getPackageName());
		assertEquals(news.title, mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Mail gets the title as subject and the article summary followed by the bare link as
		// text.
		assertEquals("A header in added time settled a tense match in front of a full stadium.\n" + LINK, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(sheet.isFinishing());
	}

	@Test
	public void smsAndOtherAppsGetTheLinkWithTheirSource() {
		// Messages gets the title, a space and the link tagged source=sms, in one text.
		assertEquals(news.title + " " + LINK + "?source=sms", pick("Messages").getStringExtra(Intent.EXTRA_TEXT));
		Intent notes = pick("Notes");
		assertEquals(news.title, notes.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(LINK + "?source=notes", notes.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void facebookAndTwitterPostOnlyWhenSignedIn() throws Exception {
		Intent intent = pick("Facebook");
		assertEquals(LINK + "?source=facebook", intent.getStringExtra(Intent.EXTRA_TEXT));
		// Before sign-in, the Facebook screen finishes without posting or showing a toast.
		assertTrue(start(FacebookActivity.class, intent).isFinishing());
		assertNull(ShadowToast.getLatestToast());
		Facebook.setUser(new JSONObject("{id:'77'}"));
		start(FacebookActivity.class, intent);
		assertEquals(app.getString(R.string.fb_published), ShadowToast.getTextOfLatestToast());

		intent = pick("Twitter");
		assertEquals(news.title + " " + LINK, intent.getStringExtra(Intent.EXTRA_TEXT));
		TwitterActivity twitter = start(TwitterActivity.class, intent);
		signIn(twitter);
		// Connecting with no Twitter user shows the connect error dialog.
		assertEquals(app.getString(R.string.twitter_connect_error), "" + shadowOf((AlertDialog) dialog()).getMessage());
		TwitterClient.setUser(new JSONObject("{id:5,name:'Cy Po'}"));
		signIn(twitter);
		// Once signed in, the message box is prefilled with the title and bare link.
		assertEquals(news.title + " " + LINK, ((TextView) twitter.findViewById(R.id.message)).getText().toString());
		twitter.findViewById(R.id.send).performClick();
		waitFor(twitter::isFinishing);
		assertEquals(app.getString(R.string.twitter_sent), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weChatAndWeiboWhenTheirAppsAreInstalled() throws Exception {
		install("com.tencent.mm", "WeChat");
		install("com.sina.weibo", "Weibo");
		assertTrue(labels().containsAll(List.of("WeChat", "WeChat Moments", app.getString(R.string.weibo_title))));
		Intent intent = pick("WeChat");
		assertEquals(WeChatActivity.class.getName(), intent.getComponent().getClassName());
		Intent sent = shadowOf(start(WeChatActivity.class, intent)).getNextStartedActivity();
		// The WeChat screen hands the text to WeChat's own share screen.
		assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.getComponent().getClassName());
		assertEquals(news.title + " " + LINK, sent.getStringExtra(Intent.EXTRA_TEXT));

		intent = pick(app.getString(R.string.weibo_title));
		// Without a Weibo user the screen finishes and starts nothing; with user 9 it sends text
		// ending in the source=weibo link to the Weibo package.
		assertTrue(start(WeiboActivity.class, intent).isFinishing());
		assertNull(nextStarted());
		SsoHandler.setUser(9, "{id:'9',name:'Wei Bo'}");
		sent = shadowOf(start(WeiboActivity.class, intent)).getNextStartedActivity();
		assertEquals("com.sina.weibo", sent.getPackage());
		assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith(LINK + "?source=weibo"));
	}

	private AdapterView<?> grid() {
		return dialog().findViewById(com.cocosw.bottomsheet.R.id.bottom_sheet_gridview);
	}

	/** Opens the share sheet for the article as its screens do; its targets, with "More" opened. */
	private List<String> labels() {
		sheet = start(ShareActivity.class, new Intent(app, ShareActivity.class).putExtra("arg0", new ParcelableReference(app, news)));
		List<String> labels = new ArrayList<>();
		for (int i = 0; i < grid().getCount(); i++) {
			MenuItem item = (MenuItem) grid().getItemAtPosition(i);
			if (item.getItemId() == com.cocosw.bottomsheet.R.id.bs_more) {
				grid().performItemClick(null, i, item.getItemId());
				// After More is tapped, i = -1 makes the loop restart at 0 over the expanded grid,
				// and the labels gathered so far are dropped so that none is listed twice.
				i = -1;
				labels.clear();
			} else
				labels.add("" + item.getTitle());
		}
		return labels;
	}

	/** Taps a target of a new sheet and returns the intent the app then starts. */
	private Intent pick(String label) {
		// The label's index in the expanded list is tapped in the same grid that labels() just
		// left expanded.
		int i = labels().indexOf(label);
		grid().performItemClick(null, i, ((MenuItem) grid().getItemAtPosition(i)).getItemId());
		Intent[] next = new Intent[1];
		// The one-element array keeps the intent the lambda polled, so that intent is returned
		// without polling again.
		waitFor(() -> (next[0] = nextStarted()) != null);
		return next[0];
	}

	private void signIn(TwitterActivity twitter) {
		((TextView) twitter.findViewById(R.id.username)).setText("cy");
		((TextView) twitter.findViewById(R.id.password)).setText("pw");
		twitter.findViewById(R.id.connect).performClick();
		// Waits until no progress dialog is shown, or until the flipper has moved to child 1.
		waitFor(() -> !(dialog() instanceof ProgressDialog) || ((ViewFlipper) twitter.findViewById(R.id.flipper)).getDisplayedChild() == 1);
	}

	/** Installs an app taking shared text, and links of the given schemes. */
	private void install(String pkg, String label, String... schemes) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		pm.installPackage(info);
		// Each package gets one Send activity with a text/plain SEND filter, plus a VIEW filter
		// for each scheme given.
		ComponentName c = new ComponentName(pkg, pkg + ".Send");
		pm.addActivityIfNotPresent(c);
		pm.addIntentFilterForActivity(c, IntentFilter.create(Intent.ACTION_SEND, "text/plain"));
		for (String scheme : schemes) {
			IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
			view.addDataScheme(scheme);
			pm.addIntentFilterForActivity(c, view);
		}
	}
}
