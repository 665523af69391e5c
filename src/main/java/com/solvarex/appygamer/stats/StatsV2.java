/*
 * Turns app events into Phoenix analytics calls. Opening a session sends user, device, account and
 * install properties, and a first session also sends one-time install data. Each screen or action
 * method maps its arguments onto the event fields action, object, category, label, provider and
 * from. Every event passes through Phoenix_event, which keeps the last viewed page in static state
 * so later share, mood and save events can name it as their object.
 */
package com.solvarex.appygamer.stats;

import android.content.Context;
import android.ext.accounts.AccountUtils;
import android.ext.text.StringUtils;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.betommorrow.phoenix.Phoenix;
import com.google.market.Tracker;
import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.Config;
import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.cms.API;
import com.solvarex.appygamer.cms.Advert;
import com.solvarex.appygamer.cms.Link;
import com.solvarex.appygamer.cms.News;
import com.solvarex.appygamer.cms.Provider;
import com.solvarex.appygamer.cms.Tag;
import com.solvarex.appygamer.location.Locator;
import com.vast.api.VastUtils;

import java.lang.reflect.Field;
import java.util.Locale;

public final class StatsV2 {

	/**
	 * Object of the last View event other than Popup, or Article after a tablet topic view. It is
	 * null until the first such view.
	 */
	private static String	m_page		= null;
	/**
	 * Set by onStartActivity from Config.isTablet and read by onOpenFlow, so onStartActivity must
	 * run first for tablets to be seen.
	 */
	private static boolean	m_tablet	= false;

	private StatsV2() {}

	public static void onStartActivity(Context context) {
		API.getImageUrl(context, null, -1, -1, 0);
		// Start the Phoenix SDK
		Phoenix.id(context);
		m_tablet = Config.isTablet(context);
	}

	public static void onStopActivity(Context context) {}

	// Facade for the Phoenix events, remembers the current page
	private static void Phoenix_event(String action, String object, String category, String label, String provider, String from) {
		Phoenix.event(action, object, category, label, provider, from);
		// Popups don't replace the current page. So after a dialog opened over an article, a share
		// is still reported against Article.
		if (action.equals("View") && !object.equals("Popup"))
			m_page = object;
	}

	private static String Build_MANUFACTURER() {
		String MANUFACTURER;
		try {
			// Reads MANUFACTURER by reflection. If the lookup or read throws anything, BRAND is
			// used instead.
			Field field = Build.class.getField("MANUFACTURER");
			MANUFACTURER = (String) field.get(null);
		}
		catch (Throwable e) {
			MANUFACTURER = android.os.Build.BRAND;
		}
		return MANUFACTURER;
	}

	/**
	 * newUser is decided from Phoenix.id before identity is sent, so onInstall runs only when that
	 * first call returned null.
	 */
	public static void onOpenSession(Context context, String from) {
		// Session, new UserId
		boolean newUser = Phoenix.id(context) == null;
		// Start a new session
		Phoenix.identity(context, "previousState", camel(from), "networkType", "" + VastUtils.getNetworkType(context));
		// Read user data
		Account account = AccountManager.getAccount(context);
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The cached fix from Locator is reused on every session. It also decides acceptsLocation
		// below: "true" only when a fix exists.
		Location location = Locator.getLocation(context);
		// Keys and values alternate as arguments. Each account value is null without an account,
		// except email, which falls back to AccountUtils.getDefaultEmail.
		Phoenix.user("name", account != null ? account.firstName + " " + account.lastName : null, "locale", Locale.getDefault().toString(), //
				"country", telephonyManager.getNetworkCountryIso(), "latitude", location != null ? "" + location.getLatitude() : null, //
				"longitude", location != null ? "" + location.getLongitude() : null, //
				"facebookID", account != null ? account.uid : null, "twitterID", null, //
				"email", account != null ? account.email : AccountUtils.getDefaultEmail(context));
		Phoenix.device("osVersion", Build.VERSION.RELEASE);
		// Premium is sent as the boolean's string form, e.g. "true".
		Phoenix.account("mrAccountID", account != null ? account.id : null, "premium", "" + BaseActivity.isPremium(context));
		// Read application data from activity
		BaseActivity activity = context instanceof BaseActivity ? (BaseActivity) context : null;
		// Activity values are null unless context is a BaseActivity. topicsOrder is Alphabetical
		// when autosort is on, else Custom. topics and savedNews are counts sent as strings, e.g.
		// "5".
		Phoenix.install("edition", API.getRegionCode(), "applicationVersion", activity != null ? activity.getAppVersion() : null, //
				"topicsOrder", activity != null ? (activity.isAutosort() ? "Alphabetical" : "Custom") : null, //
				"topics", activity != null ? "" + activity.getFavorites(true).size() : null, //
				"savedNews", activity != null ? "" + activity.getSavedNews().size() : null, //
				"counters", activity != null ? "" + activity.hasCounters() : null, //
				"acceptsLocation", "" + (location != null), "acceptsAlert", "true");
		// Set onetime-only user values
		if (newUser)
			onInstall(context);
	}

	public static void onCloseSession() {}

	/**
	 * Sends one-time device and install properties; onOpenSession calls it when no Phoenix id
	 * existed.
	 */
	public static void onInstall(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// deviceBrand is the capitalized result of Build_MANUFACTURER.
		Phoenix.device("deviceLayout", Config.isTablet(context) ? "Tablet" : "Smartphone", "deviceBrand", StringUtils.capitalize(Build_MANUFACTURER()),
				"deviceFamily", Build.MODEL, "deviceVersion", Build.PRODUCT, "osName", "Android", "osVersion", Build.VERSION.RELEASE, //
				"operatorName", telephonyManager.getSimOperatorName(), "operatorMccMnc", telephonyManager.getSimOperator(), //
				"androidID", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		// Read application data from activity
		BaseActivity activity = context instanceof BaseActivity ? (BaseActivity) context : null;
		// installed is the current time in milliseconds as a string; referer and mrPackageID are
		// likewise sent as strings.
		Phoenix.install("applicationName", activity != null ? activity.getAppName() : null, //
				"applicationVersion", activity != null ? activity.getAppVersion() : null, //
				"applicationPackage", context.getPackageName(), "installed", "" + System.currentTimeMillis(), //
				"referer", "" + Tracker.getRefererSource(context), "mrPackageID", "" + API.getPackageId(), "mrUserID", API.getUserId());
	}

	public static void onOpenSplash() {
		Phoenix_event("View", "SplashScreen", null, null, null, null);
	}

	public static void onOpenHome() {
		Phoenix_event("View", "Home", null, null, null, null);
	}

	public static void onOpenFlow(Tag tag, int filter, boolean favorite) {
		// Mapping by id of the Stats JSON fields
		String subtype;
		// Ids other than 1, 2 and 257 fall back to SortByMood, e.g. 0 and 3 both report
		// SortByMood.
		switch (filter) {
		case 1:
			subtype = "SortByDate";
			break;
		case 2:
			subtype = "SortByMood";
			break;
		case 257:
			subtype = "VideoOnly";
			break;
		default:
			subtype = "SortByMood";
			break;
		}
		// from is Favorite when favorite is true or the tag id is -1002, whatever the flag. This
		// view first sets m_page to Topic; on tablets it is then overwritten with Article.
		Phoenix_event("View", "Topic", subtype, name(tag), null, favorite || tag.id == -1002 ? "Favorite" : "NotFavorite");
		// On tablets, the following events belong to the article page
		if (m_tablet)
			m_page = "Article";
	}

	public static void onOpenNews(News news, Tag tag) {
		// Mapping by id of the Stats JSON fields
		String subtype = null;
		// An unknown news type leaves subtype null, so the event is sent with no category.
		switch (news.type) {
		case 1:
			subtype = "Standard";
			break;
		case 2:
			subtype = "Survey";
			break;
		case 3:
			subtype = "Candidate";
			break;
		}
		Phoenix_event("View", "Article", subtype, name(tag), news.provName, null);
	}

	public static void onOpenImage(News news, Tag tag) {
		// A tag id of -1008 gives FromGallery; any other id gives FromArticle.
		Phoenix_event("View", "Photo", null, null, news.provName, tag.id == -1008 ? "FromGallery" : "FromArticle");
	}

	public static void onOpenSlideShow() {
		Phoenix_event("View", "SlideShow", null, null, null, null);
	}

	public static void onOpenVideoPreview(News news) {
		Phoenix_event("View", "VideoPreview", null, null, news.provName, null);
	}

	public static void onOpenVideo(News news, Tag tag) {
		// Same rule as photos, but with tag id -1009.
		Phoenix_event("View", "Video", null, null, news.provName, tag.id == -1009 ? "FromGallery" : "FromArticle");
	}

	/**
	 * A null tag is allowed: the label is then null and from is FromArticle. An unknown shape
	 * leaves the category null.
	 */
	public static void onOpenCloud(Tag tag, int shape) {
		// Mapping by id of the Stats JSON fields
		String subtype = null;
		switch (shape) {
		case 0:
			subtype = "Flat";
			break;
		case 1:
			subtype = "Sphere";
			break;
		case 2:
			subtype = "Barrel";
			break;
		}
		// We can access the cloud from a topic or an article (depending on the activity)
		Phoenix_event("View", "TopicCloud", subtype, tag != null ? name(tag) : null, null, tag != null ? "FromTopic" : "FromArticle");
	}

	public static void onOpenSearch() {
		Phoenix_event("View", "Search", null, null, null, null);
	}

	public static void onOpenAdd(int list) {
		// Mapping by id of the Stats JSON fields
		String subtype = "Search";
		// subtype starts as Search, so an unknown list id reports Search, the same as id 0.
		switch (list) {
		case 0:
			subtype = "Search";
			break;
		case 1:
			subtype = "Featured";
			break;
		case 2:
			subtype = "MostPopular";
			break;
		case 3:
			subtype = "LastAdded";
			break;
		case 4:
			subtype = "HotTopics";
			break;
		}
		Phoenix_event("View", "TopicCatalog", subtype, null, null, null);
	}

	public static void onOpenSettings(String page) {
		Phoenix_event("View", "Settings", camel(page), null, null, null);
	}

	public static void onOpenDialog(String from) {
		Phoenix_event("View", "Popup", camel(from), null, null, null);
	}

	/**
	 * The tutorial name becomes the object, and from is derived from m_page, so it reflects the
	 * last screen viewed.
	 */
	public static void onOpenTutorial(String from) {
		// FromPage: Home, Topic, etc.
		Phoenix_event("View", camel(from), null, null, null, from(m_page));
	}

	public static void onAddFavorite(Tag tag, String from) {
		Phoenix_event("Add", "Topic", null, name(tag), null, from(from));
	}

	public static void onRemoveFavorite(Tag tag, String from) {
		Phoenix_event("Remove", "Topic", null, name(tag), null, from(from));
	}

	public static void onShareNews(News news, String channel) {
		// Object is the remembered page, e.g. Article after onOpenNews or after a tablet topic
		// view.
		Phoenix_event("Share", m_page, channel, null, news.provName, null);
	}

	public static void onShareApplication(String channel) {
		Phoenix_event("Share", "Application", channel, null, null, null);
	}

	public static void onRateNews(News news, int rate) {
		Phoenix_event("Mood", m_page, name(rate), null, news.provName, null);
	}

	public static void onUnrateNews(News news, int rate) {
		Phoenix_event("Unmood", m_page, name(rate), null, news.provName, null);
	}

	public static void onSaveNews(News news) {
		Phoenix_event("Save", m_page, null, null, news.provName, null);
	}

	public static void onDeleteNews(News news) {
		// Unlike save, the object here is always Article, not the remembered page.
		Phoenix_event("Unsave", "Article", null, null, news.provName, null);
	}

	public static void onOpenLink(Tag tag, Link link) {
		// The link title is sent as the category and the tag name as the label.
		Phoenix_event("Extend", "Topic", link.title, name(tag), null, null);
	}

	public static void onOpenLink(News news) {
		Phoenix_event("ReadOnTheWeb", "Article", null, null, news.provName, null);
	}

	public static void onOpenLink(Link link) {
		// Clicks and displays both send the link type as the category.
		Phoenix_event("AdClick", "AffiliationLink", link.type, null, null, null);
	}

	public static void onDisplayLink(Link link) {
		Phoenix_event("AdDisplay", "AffiliationLink", link.type, null, null, null);
	}

	public static void onSetWallpaper(News news) {}

	public static void onSetOption(String option, String value) {}

	public static void onSubscribe(String from) {
		// from is sent unchanged as the category, without the From prefix used elsewhere.
		Phoenix_event("Subscribe", "Subscription", from, null, null, null);
	}

	public static void onActivateNotification(Tag tag, String from) {
		Phoenix_event("Activate", "Notification", null, name(tag), null, from(from));
	}

	public static void onDesactivateNotification(Tag tag, String from) {
		Phoenix_event("Desactivate", "Notification", null, name(tag), null, from(from));
	}

	public static void onSelectProvider(Provider prov, String from) {
		Phoenix_event("Select", "Provider", null, null, prov.name, from(from));
	}

	public static void onUnselectProvider(Provider prov, String from) {
		Phoenix_event("Unselect", "Provider", null, null, prov.name, from(from));
	}

	public static void onAdvertRequest(Advert advert, String success) {
		// Mapping of old Stats JSON fields onto new Phoenix fields
		String object = null;
		String from = null;
		// Types compare case-insensitively. Full maps to an interstitial from the splash screen,
		// FlowInterstitial to one from a topic, Preroll to a video preroll, and anything else to a
		// banner.
		if (advert.type.equalsIgnoreCase("Full") || advert.type.equalsIgnoreCase("FlowInterstitial")) {
			object = "Interstitial";
			from = advert.type.equalsIgnoreCase("Full") ? "FromSplashScreen" : "FromTopic";
		}
		else if (advert.type.equalsIgnoreCase("Preroll")) {
			object = "Preroll";
			from = "FromVideo";
		}
		else {
			object = "Banner";
			// A banner is FromHome for BottomHome. Otherwise it is FromArticle when provId is
			// non-zero, else FromTopic, e.g. provId 12 gives FromArticle.
			from = advert.type.equalsIgnoreCase("BottomHome") ? "FromHome" : (advert.provId != 0 ? "FromArticle" : "FromTopic");
		}
		// success becomes the category, and the provider id is sent as a string, e.g. "0".
		Phoenix_event("AdRequest", object, success, null, "" + advert.provId, from);
	}

	// String conversion helpers
	private static String camel(String s) {
		return StringUtils.camelize(s);
	}

	private static String from(String page) {
		// Prefixes the camelized page with From, matching literal from values such as FromTopic
		// elsewhere in this class.
		return "From" + camel(page);
	}

	private static String name(Tag tag) {
		// Delegates to Stats.name, so tag and rate labels match what that class produces.
		return Stats.name(tag);
	}

	private static String name(int rate) {
		return Stats.name(rate);
	}
}
