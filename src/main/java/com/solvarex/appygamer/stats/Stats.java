/*
 * Routes app, activity, session, navigation, reading, product and advert events to the tracker
 * classes StatsV1, StatsV3, StatsDE and StatsMR, plus a few direct SDK calls. Static counters
 * follow how many activities are started: the last stop marks the app as backgrounded and records
 * the stop time, and the first start after a restart triggers foreground handling. That handling
 * compares idle time with the configured session timeout. In onCreateApplication, onStartActivity
 * and onStopActivity, StatsV1 and StatsV3 are only called once the disclaimer is validated, and
 * onDisclaimerValidated replays their create and start calls at that point.
 */
package com.solvarex.appygamer.stats;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.ext.location.LocationManager;
import android.ext.net.HttpCache;
import android.ext.net.HttpClient;
import android.ext.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.ReferrerReceiver;
import com.facebook.android.helpers.FbClient;
import com.htc.blinkfeed.Blinkfeed;
import com.solvarex.appygamer.Config;
import com.solvarex.appygamer.HelpActivity;
import com.solvarex.appygamer.SplashActivity;
import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.Link;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Region;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.launcher.MainActivity;
import com.solvarex.appygamer.tagnav.TagNav;
import com.solvarex.appygamer.widget.Disclaimer;

import java.util.ArrayList;

public final class Stats {

	/**
	 * Number of activities started and not yet stopped; 0 means none are visible, and the 0/1
	 * transitions drive the background and foreground logic.
	 */
	private static int m_count = 0;
	/**
	 * Time at which the count last went from 0 to 1.
	 */
	private static long m_startTime = 0;
	/**
	 * Time at which the count last dropped to 0; it stays 0 until the first such drop.
	 */
	private static long m_stopTime = 0;

	public static int getActivityCount() {
		return m_count;
	}

	/**
	 * Milliseconds since the last activity stopped; before any stop m_stopTime is 0, so the result
	 * is the full epoch time and exceeds any realistic timeout.
	 */
	public static long getIdleTime() {
		return System.currentTimeMillis() - m_stopTime;
	}

	/**
	 * Read from the API configuration and compared directly with getIdleTime, so it is taken as
	 * milliseconds.
	 */
	public static int getSessionTimeout() {
		return API.getInt("session_timeout");
	}

	/************************************************************************************************************************/
	// Application Stats

	public static void onCreateApplication(Application context) {
		// The crash report folder is set before any other start-up step runs.
		Log.setCrashReportFolder(context.getCacheDir().getPath());
		// Network and location access are enabled here only for an already validated disclaimer;
		// otherwise onDisclaimerValidated enables them later.
		if (Disclaimer.isValidated(context)) {
			HttpClient.setEnabled(context, true);
			LocationManager.setEnabled(context, true);
		}
		// The API is initialized whatever the disclaimer state, ahead of the help screen and the
		// trackers below.
		API.initialize(context);
		// Any Throwable from the help initialization is caught and only its message logged, so
		// start-up carries on.
		try {
			HelpActivity.initialize(context);
		} catch (Throwable ex) {
			android.util.Log.e("Helpshift", "" + ex.getMessage());
		}
		if (Disclaimer.isValidated(context)) {
			StatsV1.onCreateApplication(context);
			StatsV3.onCreateApplication(context);
		}
		// StatsMR is created even without a validated disclaimer, unlike StatsV1 and StatsV3 just
		// above.
		StatsMR.onCreateApplication(context);
	}

	public static void onTerminateApplication(Application context) {
	}

	/**
	 * Runs from onStopActivity when the last activity stops: flushes the StatsMR buffer, sends the
	 * profile only when tag navigation is on and an account is connected, then flushes the HTTP
	 * cache.
	 */
	public static void onApplicationBackground(Context context) {
		StatsMR.onApplicationBackground(context);
		if (TagNav.isEnabled(context) && AccountManager.isConnected(context))
			API.updateProfile(context);
		HttpCache.flush();
	}

	public static void onApplicationForeground(Context context) {
		// Example: with a timeout of 1800000 and 2000000 ms idle, session is true and a new
		// session is started through the splash screen; at 60000 ms idle the current session is
		// reopened directly.
		boolean session = (getIdleTime() >= getSessionTimeout());
		// A Splash or Main activity is not redirected even when the timeout has passed; it falls
		// through to onOpenSession like a short idle.
		if (session && !(context instanceof SplashActivity) && !(context instanceof MainActivity)) {
			Intent intent = new Intent(context, SplashActivity.Transparent.class);
			// The "background" source travels with the intent to the transparent splash, matching
			// the source passed to onOpenSession below.
			intent.putExtra("source", "background");
			context.startActivity(intent);
		} else {
			onOpenSession(context, System.currentTimeMillis(), "background");
		}
	}

	/************************************************************************************************************************/
	// Activity Stats

	public static void onCreateActivity(Activity context) {
		StatsV3.onCreateActivity(context);
	}

	public static void onDestroyActivity(Activity context) {
		StatsV3.onDestroyActivity(context);
	}

	public static void onStartActivity(Activity context, boolean restart) {
		long now = System.currentTimeMillis();
		// The start time is only taken on the 0 to 1 transition, so further activities opened
		// within the app leave it unchanged.
		if (m_count == 0)
			m_startTime = now;
		++m_count;
		if (Disclaimer.isValidated(context)) {
			StatsV1.onStartActivity(context);
			StatsV3.onStartActivity(context);
		}
		StatsDE.onStartActivity(context);
		// Example: the only activity was stopped (count 0) and is now restarted, so count becomes
		// 1 with restart true and foreground handling runs; a first launch with restart false, or
		// a second activity, does not.
		if (m_count == 1 && restart)
			onApplicationForeground(context);
	}

	public static void onStopActivity(Activity context) {
		long now = System.currentTimeMillis();
		// The stop time is recorded before the trackers run, so getIdleTime measures from this
		// moment.
		--m_count;
		if (m_count == 0)
			m_stopTime = now;
		if (Disclaimer.isValidated(context)) {
			StatsV1.onStopActivity(context);
			StatsV3.onStopActivity(context);
		}
		StatsDE.onStopActivity(context);
		// Backgrounding only fires when the last started activity stops, not on moves between
		// activities.
		if (m_count == 0)
			onApplicationBackground(context);
	}

	public static void onPauseActivity(Activity context) {
		StatsV3.onPauseActivity(context);
		// The attribution SDK is skipped for preload builds, and any Throwable it throws is logged
		// so the activity lifecycle goes on.
		if (!Config.isPreload(context)) {
			try {
				Adjust.onPause();
			} catch (Throwable ex) {
				android.util.Log.e("Adjust", "" + ex.getMessage());
			}
		}
	}

	public static void onResumeActivity(Activity context) {
		StatsV3.onResumeActivity(context);
		if (!Config.isPreload(context)) {
			try {
				Adjust.onResume(context);
			} catch (Throwable ex) {
				android.util.Log.e("Adjust", "" + ex.getMessage());
			}
		}
	}

	/************************************************************************************************************************/
	// Session Stats

	public static void onOpenSession(Context context, long startTime, String source) {
		// Not gated by the disclaimer; startTime is only passed to StatsV3, and StatsDE gets
		// neither time nor source.
		StatsV1.onOpenSession(context, source);
		StatsV3.onOpenSession(context, startTime, source);
		StatsDE.onOpenSession(context);
	}

	public static void onCloseSession() {
		StatsV1.onCloseSession();
		StatsV3.onCloseSession();
		StatsDE.onCloseSession();
	}

	/************************************************************************************************************************/
	// App Stats

	public static void onInstall(Context context) {
		StatsV1.onInstall(context);
		try {
			// The client is built from the "facebook" API setting; any failure in building or
			// publishing only logs the message.
			FbClient facebook = new FbClient(API.getString("facebook"));
			facebook.publishInstall(context);
		} catch (Throwable ex) {
			android.util.Log.e("Facebook", "" + ex.getMessage());
		}
	}

	/**
	 * Labels for fake tags, indexed by -id - 1000: id -1000 gives "All News" and id -1005 gives
	 * "Top Stories"; null slots have no label, so name returns null for them.
	 */
	private static final String[] NAMES = { "All News", "All my topics", "Saved articles", "Breaking News", null, "Top Stories", "Moods", null, "Photos", "Videos", null, null, null, null, "One Feed", "My news digest", "Recommended for you",
			"Trending articles", "Most commented", "Trending topics", "Daily top 10 (articles)", "Daily top 10 (topics)", "Video news", "Startup news", "Videos tab2" };

	public static void onTracker(Context context, Intent intent) {
		try {
			// The referrer intent is handed straight to a new ReferrerReceiver; a failure there is
			// logged and StatsV3 still receives the intent.
			BroadcastReceiver receiver = new ReferrerReceiver();
			receiver.onReceive(context, intent);
		} catch (Throwable ex) {
			android.util.Log.e("Adjust", "" + ex.getMessage());
		}
		StatsV3.onTracker(context, intent);
	}

	/**
	 * Context must be an Activity, since it is cast below; this replays the create and start calls
	 * that onCreateApplication and onStartActivity skipped for StatsV1 and StatsV3, without
	 * touching m_count, which onStartActivity already raised.
	 */
	public static void onDisclaimerValidated(Context context) {
		HttpClient.setEnabled(context, true);
		LocationManager.setEnabled(context, true);
		Application app = (Application) context.getApplicationContext();
		StatsV1.onCreateApplication(app);
		StatsV3.onCreateApplication(app);
		Activity activity = (Activity) context;
		StatsV1.onStartActivity(activity);
		StatsV3.onStartActivity(activity);
		Blinkfeed.onSubscriptionChanged(context, true);
	}

	/************************************************************************************************************************/
	// Navigation Stats

	public static void onOpenSplash() {
	}

	public static void onSetOption(String option, String value) {
	}

	public static void onOpenNavigationDrawer(boolean open) {
		StatsV3.onOpenNavigationDrawer(open);
	}

	public static void onOpenHome() {
		StatsV1.onOpenHome();
		StatsV3.onOpenHome();
		StatsDE.onOpenHome();
	}

	public static void onOpenFlow(Tag tag, int count) {
		StatsV1.onOpenFlow(tag, count);
		StatsV3.onOpenFlow(tag, count);
		StatsDE.onOpenFlow();
	}

	public static void onOpenFlowPage(Tag tag, int page) {
		StatsV1.onOpenFlowPage(tag, page);
		StatsV3.onFlowPage(tag);
	}

	public static void onOpenNews(News news, Tag tag) {
		StatsV1.onOpenNews(news, tag);
		StatsV3.onOpenNews(news, tag);
		StatsDE.onOpenNews();
		StatsMR.onTrackerUrl(news.trackerNews);
	}

	/**
	 * Tag must be non-null; StatsV3 records a photo-tag image as an opened news item and any other
	 * image as a zoom.
	 */
	public static void onOpenImage(News news, Tag tag) {
		StatsV1.onOpenImage(news);
		if (tag.isPhotos())
			StatsV3.onOpenNews(news, tag);
		else
			StatsV3.onZoomNews(news);
	}

	public static void onOpenSlideShow() {
		StatsV1.onOpenSlideShow();
		StatsV3.onOpenSlideShow();
	}

	public static void onOpenVideo(News news, Tag tag, int mode) {
		StatsV1.onOpenVideo(news);
		StatsV3.onOpenVideo(news, tag, mode);
		StatsMR.onTrackerUrl(news.trackerVideo);
	}

	public static void onOpenCloud(Tag tag, int tags) {
		StatsV1.onOpenCloud(tags);
		StatsV3.onOpenCloud(tag, tags);
	}

	/**
	 * StatsV1 gets the edit flag, while StatsV3 gets the inverse of the wizard flag.
	 */
	public static void onOpenProfile(boolean edit, boolean wizard) {
		StatsV1.onOpenProfile(edit);
		StatsV3.onOpenProfile(!wizard);
	}

	public static void onOpenSearch() {
		StatsV1.onOpenSearch();
		StatsV3.onOpenSearch(false);
	}

	public static void onOpenCatalog(String clip) {
		StatsV1.onOpenCatalog(clip);
		// A null clip is reported to StatsV3 as a search with the flag true; any other clip as a
		// catalog opening.
		if (clip != null)
			StatsV3.onOpenCatalog();
		else
			StatsV3.onOpenSearch(true);
	}

	public static void onOpenSettings(String name) {
		StatsV1.onOpenSettings(name);
		StatsV3.onOpenSettings(name);
	}

	public static void onOpenAbout() {
		StatsV1.onOpenAbout();
		// StatsV3 records the about screen as the settings page named "about".
		StatsV3.onOpenSettings("about");
		StatsDE.onOpenAbout();
	}

	public static void onOpenDialog(String name, boolean homeEdition) {
		StatsV1.onOpenDialog(name, homeEdition);
		// Every dialog reaches StatsV1, but only "comments" reaches StatsV3 and only "cgu" reaches
		// StatsDE.
		if ("comments".equals(name))
			StatsV3.onOpenComments();
		if ("cgu".equals(name))
			StatsDE.onOpenCgu();
	}

	public static void onOpenDialog(String name, String content) {
		StatsV3.onOpenDialog(name, content);
	}

	public static void onOpenWizard(int step, boolean mood) {
		StatsV1.onOpenWizard();
		StatsV3.onOpenWizard(step, mood);
	}

	public static void onOpenLauncher(Context context) {
		StatsV3.onOpenLauncher(context);
	}

	public static void onOpenSection(Tag section, Tag from) {
		StatsV3.onOpenSection(section, from);
	}

	public static void onSearchResults(String search, ArrayList<Tag> tags) {
		StatsV3.onSearchResults(search, tags);
	}

	public static void onSearchSelection(Tag tag) {
		StatsV3.onSearchSelection(tag);
	}

	public static void onCloudSelection(Tag tag) {
		StatsV3.onCloudSelection(tag);
	}

	/************************************************************************************************************************/
	// Reading Stats

	public static void onAddFavorite(Tag tag) {
		StatsV1.onAddFavorite(tag);
		StatsV3.onAddFavorite(tag);
		StatsMR.onAddFavorite(tag);
	}

	public static void onRemoveFavorite(Tag tag) {
		StatsV1.onRemoveFavorite(tag);
		StatsV3.onRemoveFavorite(tag);
		StatsMR.onRemoveFavorite(tag);
	}

	public static void onDisplayNews(News news) {
		// Only pings the news flow tracker URL; onTrackerUrl ignores a null URL.
		StatsMR.onTrackerUrl(news.trackerFlow);
	}

	public static void onReadNews(News news, Tag tag) {
		StatsMR.onReadNews(news, tag);
	}

	public static void onShareNews(News news, String method) {
		StatsV1.onShareNews(news, method);
		StatsV3.onShareNews(news, method);
		StatsMR.onShareNews(news, method);
	}

	public static void onShareApplication(String method) {
		StatsV1.onShareApplication(method);
	}

	public static void onRateNews(News news, int rate) {
		StatsV1.onRateNews(news, rate);
		StatsV3.onRateNews(news, rate);
		StatsMR.onRateNews(news, rate);
	}

	public static void onUnrateNews(News news, int rate) {
		StatsV1.onUnrateNews(news, rate);
		StatsV3.onUnrateNews(news, rate);
		StatsMR.onUnrateNews(news, rate);
	}

	public static void onSaveNews(News news) {
		StatsV1.onSaveNews(news);
		StatsV3.onSaveNews(news);
		StatsMR.onSaveNews(news);
	}

	public static void onDeleteNews(News news) {
		StatsV1.onDeleteNews(news);
		StatsV3.onDeleteNews(news);
		StatsMR.onDeleteNews(news);
	}

	public static void onOpenLink(Tag tag, Link link) {
		StatsV1.onOpenLink(tag, link);
	}

	public static void onOpenLink(News news) {
		StatsV1.onOpenLink(news);
		StatsV3.onOpenLink(news);
	}

	public static void onVideoCompleted(News news) {
		StatsV3.onVideoCompleted(news);
	}

	/************************************************************************************************************************/
	// Product Stats

	public static void onSubscribe(String item, String token, String id) {
		StatsV1.onSubscribe(item, token, id);
		StatsV3.onSubscribe(id);
	}

	public static void onActivateNotification(Tag tag) {
		StatsV1.onActivateNotification(tag);
		StatsV3.onActivateNotification(tag);
	}

	public static void onDesactivateNotification(Tag tag) {
		StatsV1.onDesactivateNotification(tag);
		StatsV3.onDesactivateNotification(tag);
	}

	public static void onSelectProvider(Provider provider) {
		StatsV1.onSelectProvider(provider);
		StatsV3.onSelectProvider(provider);
	}

	public static void onUnselectProvider(Provider provider) {
		StatsV1.onUnselectProvider(provider);
		StatsV3.onUnselectProvider(provider);
	}

	public static void onCreateAccount(Account account) {
		StatsV1.onCreateAccount(account.provider);
		StatsV3.onCreateAccount(account.provider);
	}

	public static void onConnectAccount(Account account) {
		StatsV1.onConnectAccount(account.provider);
		StatsV3.onConnectAccount(account.provider);
	}

	public static void onStartOffline(int tags, boolean slideshows, boolean predict) {
		StatsV1.onStartOffline(tags, slideshows, predict);
	}

	/************************************************************************************************************************/
	// Region Stats

	public static void onChangeEdition(Region from, Region to) {
		StatsV3.onChangeEdition(from, to);
	}

	public static void onCloseWizard(int step, int nbMoods, String result) {
		StatsV1.onCloseWizard(nbMoods);
		StatsV3.onCloseWizard(step, nbMoods, result);
	}

	/************************************************************************************************************************/
	// Advert Stats

	public static void onAdvertRequest(Advert advert, boolean success, String record, int ms) {
		// Adverts without a position are reported at position 0.
		onAdvertRequest(advert, 0, success, record, ms);
	}

	public static void onAdvertRequest(Advert advert, int position, boolean success, String record, int ms) {
		// A null record skips StatsV1; on success it gets (record, "OK"), on failure ("None",
		// record), e.g. success false with "timeout" gives ("None", "timeout").
		if (record != null)
			StatsV1.onAdvertRequest(advert, success ? record : "None", success ? "OK" : record);
		// StatsV3 is always called and gets the record only on success, otherwise null.
		StatsV3.onAdvertRequest(advert, position, success, !success ? null : record, ms);
	}

	/************************************************************************************************************************/

	static String name(Tag tag) {
		// Fake tags take their label from NAMES, so their id must lie between -1024 and -1000 or
		// the index is out of range; e.g. -1008 gives "Photos". A real tag with an empty name and
		// id 42 gives "42".
		return tag.isFake() ? NAMES[-tag.id - 1000] : ((tag.name.length() > 0) ? tag.name : "" + tag.id);
	}

	static String name(int rate) {
		// Maps a rate to the id of the mood the API returns for it, passing null as the first
		// argument.
		return API.getMood(null, rate).id;
	}
}
