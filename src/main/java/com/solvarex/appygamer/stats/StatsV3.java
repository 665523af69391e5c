/*
 * Turns app events into debug log lines "StatsV3 <event> <values...>" through Log.d, in the same
 * format as StatsV1 but with more hooks. They cover activity create, destroy, pause and resume,
 * the referrer extra of a tracker intent, the navigation drawer, search and cloud selections,
 * edition changes and advert requests with position, success and timing. Each public static method
 * chooses an event name and the argument fields to keep, and no state is held between calls.
 */
package com.solvarex.appygamer.stats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.ext.util.Log;

import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Region;
import com.solvarex.appygamer.cms.Tag;

import java.util.ArrayList;

/**
 * The third tracker Stats feeds, with screens, sessions and ads in more detail: records each
 * event as one line of the app's log.
 */
public final class StatsV3 {

	/**
	 * Only static hooks: the private constructor stops instances from being made.
	 */
	private StatsV3() {}

	/**
	 * Joins values with single spaces and prints nulls as "null"; e.g. log("OpenVideo", "42/abc",
	 * "t", 1) gives "StatsV3 OpenVideo 42/abc t 1".
	 */
	private static void log(String event, Object... values) {
		StringBuilder sb = new StringBuilder("StatsV3 ").append(event);
		for (Object value : values)
			sb.append(' ').append(value);
		Log.d(sb.toString());
	}

	/**
	 * Id and provider name joined by a slash, e.g. "42/abc"; news must not be null.
	 */
	private static String name(News news) {
		return news.id + "/" + news.provName;
	}

	/**
	 * Only the simple class name is kept, so every instance of one activity class gives the same
	 * name.
	 */
	private static String name(Activity activity) {
		return activity.getClass().getSimpleName();
	}

	public static void onCreateApplication(Application context) { log("CreateApplication"); }
	public static void onCreateActivity(Activity context) { log("CreateActivity", name(context)); }
	public static void onDestroyActivity(Activity context) { log("DestroyActivity", name(context)); }
	public static void onStartActivity(Activity context) { log("StartActivity", name(context)); }
	public static void onStopActivity(Activity context) { log("StopActivity", name(context)); }
	public static void onPauseActivity(Activity context) { log("PauseActivity", name(context)); }
	public static void onResumeActivity(Activity context) { log("ResumeActivity", name(context)); }
	/**
	 * The start time is written as the raw long the caller passes; the Context is unused.
	 */
	public static void onOpenSession(Context context, long startTime, String source) { log("OpenSession", startTime, source); }
	public static void onCloseSession() { log("CloseSession"); }
	/**
	 * Only the intent's "referrer" string extra is logged; when it is absent getStringExtra
	 * returns null and the line ends in "null".
	 */
	public static void onTracker(Context context, Intent intent) { log("Tracker", intent.getStringExtra("referrer")); }

	public static void onOpenNavigationDrawer(boolean open) { log("OpenNavigationDrawer", open); }
	public static void onOpenHome() { log("OpenHome"); }
	public static void onOpenFlow(Tag tag, int count) { log("OpenFlow", Stats.name(tag), count); }
	public static void onFlowPage(Tag tag) { log("FlowPage", Stats.name(tag)); }
	public static void onOpenNews(News news, Tag tag) { log("OpenNews", name(news), Stats.name(tag)); }
	public static void onZoomNews(News news) { log("ZoomNews", name(news)); }
	public static void onOpenSlideShow() { log("OpenSlideShow"); }
	/**
	 * The mode is written as a bare int after the news and tag names.
	 */
	public static void onOpenVideo(News news, Tag tag, int mode) { log("OpenVideo", name(news), Stats.name(tag), mode); }
	public static void onOpenCloud(Tag tag, int tags) { log("OpenCloud", Stats.name(tag), tags); }
	public static void onOpenProfile(boolean edit) { log("OpenProfile", edit); }
	public static void onOpenSearch(boolean catalog) { log("OpenSearch", catalog); }
	public static void onOpenCatalog() { log("OpenCatalog"); }
	public static void onOpenSettings(String name) { log("OpenSettings", name); }
	public static void onOpenComments() { log("OpenComments"); }
	public static void onOpenDialog(String name, String content) { log("OpenDialog", name, content); }
	public static void onOpenWizard(int step, boolean mood) { log("OpenWizard", step, mood); }
	/**
	 * Values keep argument order, e.g. onCloseWizard(3, 2, "done") logs "StatsV3 CloseWizard 3 2
	 * done".
	 */
	public static void onCloseWizard(int step, int nbMoods, String result) { log("CloseWizard", step, nbMoods, result); }
	public static void onOpenLauncher(Context context) { log("OpenLauncher"); }
	/**
	 * Both tags are named through Stats.name, the section first and then the tag it was opened
	 * from.
	 */
	public static void onOpenSection(Tag section, Tag from) { log("OpenSection", Stats.name(section), Stats.name(from)); }
	/**
	 * Only the search text and the result count are logged, not the tags; tags must not be null,
	 * and an empty list logs 0.
	 */
	public static void onSearchResults(String search, ArrayList<Tag> tags) { log("SearchResults", search, tags.size()); }
	public static void onSearchSelection(Tag tag) { log("SearchSelection", Stats.name(tag)); }
	public static void onCloudSelection(Tag tag) { log("CloudSelection", Stats.name(tag)); }

	public static void onAddFavorite(Tag tag) { log("AddFavorite", Stats.name(tag)); }
	public static void onRemoveFavorite(Tag tag) { log("RemoveFavorite", Stats.name(tag)); }
	public static void onShareNews(News news, String method) { log("ShareNews", name(news), method); }
	public static void onRateNews(News news, int rate) { log("RateNews", name(news), rate); }
	public static void onUnrateNews(News news, int rate) { log("UnrateNews", name(news), rate); }
	public static void onSaveNews(News news) { log("SaveNews", name(news)); }
	public static void onDeleteNews(News news) { log("DeleteNews", name(news)); }
	public static void onOpenLink(News news) { log("OpenLink", name(news), news.link); }
	public static void onVideoCompleted(News news) { log("VideoCompleted", name(news)); }

	public static void onSubscribe(String id) { log("Subscribe", id); }
	public static void onActivateNotification(Tag tag) { log("ActivateNotification", Stats.name(tag)); }
	public static void onDesactivateNotification(Tag tag) { log("DesactivateNotification", Stats.name(tag)); }
	public static void onSelectProvider(Provider provider) { log("SelectProvider", provider.name); }
	public static void onUnselectProvider(Provider provider) { log("UnselectProvider", provider.name); }
	public static void onCreateAccount(String provider) { log("CreateAccount", provider); }
	public static void onConnectAccount(String provider) { log("ConnectAccount", provider); }
	/**
	 * Regions are appended through their toString, so the line shows whatever each Region prints.
	 */
	public static void onChangeEdition(Region from, Region to) { log("ChangeEdition", from, to); }

	/**
	 * Writes the advert's type and id, then position, success flag, network and the ms value from
	 * the caller, e.g. "StatsV3 AdvertRequest <type> <id> 2 true net 350"; advert must not be
	 * null.
	 */
	public static void onAdvertRequest(Advert advert, int position, boolean success, String network, int ms) { log("AdvertRequest", advert.type, advert.id, position, success, network, ms); }
}
