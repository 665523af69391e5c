/*
 * Turns app events into debug log lines of the form "StatsV1 <event> <values...>" through Log.d.
 * Each public static hook picks an event name and the argument fields worth keeping. Several hooks
 * ignore the Context or Application they receive. News items are written as id/provider and tags
 * through Stats.name. No fields are kept, so hooks may be called in any order.
 */
package com.solvarex.appygamer.stats;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.ext.util.Log;

import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.Link;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Tag;

/**
 * The first tracker Stats feeds: records each event as one line of the app's log.
 */
public final class StatsV1 {

	/**
	 * Only static hooks: the private constructor stops instances from being made.
	 */
	private StatsV1() {}

	/**
	 * Appends each value after a single space using Object appending, so a null prints as "null"
	 * and no values leaves just prefix and event; e.g. log("RateNews", "42/abc", 5) logs "StatsV1
	 * RateNews 42/abc 5".
	 */
	private static void log(String event, Object... values) {
		StringBuilder sb = new StringBuilder("StatsV1 ").append(event);
		for (Object value : values)
			sb.append(' ').append(value);
		Log.d(sb.toString());
	}

	/**
	 * Id and provider name joined by a slash, e.g. id 42 from provider "abc" gives "42/abc"; news
	 * must not be null.
	 */
	private static String name(News news) {
		return news.id + "/" + news.provName;
	}

	public static void onCreateApplication(Application context) { log("CreateApplication"); }
	/**
	 * Only the activity's simple class name is logged, so two instances of one class give the same
	 * line.
	 */
	public static void onStartActivity(Activity context) { log("StartActivity", context.getClass().getSimpleName()); }
	public static void onStopActivity(Activity context) { log("StopActivity", context.getClass().getSimpleName()); }
	public static void onOpenSession(Context context, String source) { log("OpenSession", source); }
	public static void onCloseSession() { log("CloseSession"); }
	public static void onInstall(Context context) { log("Install"); }

	public static void onOpenHome() { log("OpenHome"); }
	/**
	 * Tags are named through Stats.name, which StatsV3 uses too, so both trackers name a tag the
	 * same way.
	 */
	public static void onOpenFlow(Tag tag, int count) { log("OpenFlow", Stats.name(tag), count); }
	public static void onOpenFlowPage(Tag tag, int page) { log("OpenFlowPage", Stats.name(tag), page); }
	public static void onOpenNews(News news, Tag tag) { log("OpenNews", name(news), Stats.name(tag)); }
	public static void onOpenImage(News news) { log("OpenImage", name(news)); }
	public static void onOpenSlideShow() { log("OpenSlideShow"); }
	public static void onOpenVideo(News news) { log("OpenVideo", name(news)); }
	public static void onOpenCloud(int tags) { log("OpenCloud", tags); }
	public static void onOpenProfile(boolean edit) { log("OpenProfile", edit); }
	public static void onOpenSearch() { log("OpenSearch"); }
	public static void onOpenCatalog(String clip) { log("OpenCatalog", clip); }
	public static void onOpenSettings(String name) { log("OpenSettings", name); }
	public static void onOpenAbout() { log("OpenAbout"); }
	public static void onOpenDialog(String name, boolean homeEdition) { log("OpenDialog", name, homeEdition); }
	public static void onOpenWizard() { log("OpenWizard"); }
	public static void onCloseWizard(int nbMoods) { log("CloseWizard", nbMoods); }

	public static void onAddFavorite(Tag tag) { log("AddFavorite", Stats.name(tag)); }
	public static void onRemoveFavorite(Tag tag) { log("RemoveFavorite", Stats.name(tag)); }
	public static void onShareNews(News news, String method) { log("ShareNews", name(news), method); }
	public static void onShareApplication(String method) { log("ShareApplication", method); }
	public static void onRateNews(News news, int rate) { log("RateNews", name(news), rate); }
	public static void onUnrateNews(News news, int rate) { log("UnrateNews", name(news), rate); }
	public static void onSaveNews(News news) { log("SaveNews", name(news)); }
	public static void onDeleteNews(News news) { log("DeleteNews", name(news)); }
	/**
	 * Both overloads log the event name OpenLink: this one with the tag plus the link's type and
	 * URL, the next with the news item and its link field, so the number and meaning of fields
	 * depend on the caller.
	 */
	public static void onOpenLink(Tag tag, Link link) { log("OpenLink", Stats.name(tag), link.type, link.url); }
	public static void onOpenLink(News news) { log("OpenLink", name(news), news.link); }

	public static void onSubscribe(String item, String token, String id) { log("Subscribe", item, token, id); }
	public static void onActivateNotification(Tag tag) { log("ActivateNotification", Stats.name(tag)); }
	public static void onDesactivateNotification(Tag tag) { log("DesactivateNotification", Stats.name(tag)); }
	public static void onSelectProvider(Provider provider) { log("SelectProvider", provider.name); }
	public static void onUnselectProvider(Provider provider) { log("UnselectProvider", provider.name); }
	public static void onCreateAccount(String provider) { log("CreateAccount", provider); }
	public static void onConnectAccount(String provider) { log("ConnectAccount", provider); }
	/**
	 * Booleans print as true or false, e.g. 5 tags, slideshows on, predict off gives "StatsV1
	 * StartOffline 5 true false".
	 */
	public static void onStartOffline(int tags, boolean slideshows, boolean predict) { log("StartOffline", tags, slideshows, predict); }

	/**
	 * The advert's type and id come first, then the network and result text passed by the caller;
	 * advert must not be null.
	 */
	public static void onAdvertRequest(Advert advert, String network, String result) { log("AdvertRequest", advert.type, advert.id, network, result); }
}
