/*
 * Static client for the app's remote content service. It first resolves its configuration: service
 * base URLs, package, region and user ids, tag mappings and settings. This comes either from the
 * "config" SharedPreferences plus a private config.xml file, or from the GetConfig and GetSession
 * endpoints, which rewrite both stores. Every network method passes through ensureConfig first. It
 * then builds a "?key=value&…" URL with addParam, issues a GET or POST through HttpClient and
 * requires a text/xml reply. The reply's Date header corrects the shared clock offset, the body
 * goes to Parser, and the connection is disconnected in a finally block. Client pseudo tag ids
 * (keys of TAGS, all ≤ -1000) are mapped to server ids on the way out and back on the way in, and
 * several reads fall back to Cache when there is no network.
 */
package com.solvarex.appygamer.cms;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.ext.graphics.BitmapFactory;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.NetworkError;
import android.ext.os.SimpleAsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.ArrayMap;
import android.ext.util.IntArray;
import android.ext.util.LocaleUtils;
import android.ext.util.Log;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.acer.leftpage.Leftpage;
import com.facebook.android.helpers.FbClient;
import com.facebook.android.helpers.FbUtils;
import com.google.market.Tracker;
import com.htc.blinkfeed.Blinkfeed;
import com.huawei.Huawei;
import com.intel.lovell.Lovell;
import com.solvarex.appygamer.BaseActivity;
import com.solvarex.appygamer.Config;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.accounts.Account;
import com.solvarex.appygamer.accounts.AccountManager;
import com.solvarex.appygamer.advert.AdvertTest;
import com.solvarex.appygamer.offline.Offline;
import com.solvarex.appygamer.tagnav.Database;
import com.solvarex.appygamer.tagnav.Profile;
import com.solvarex.appygamer.tagnav.TagNav;
import com.samsung.Rainbow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in static fields shared by every caller. Writers of configuration synchronize on
 * API.class, while many readers use the fields without locking.
 */
public final class API {

    // Config

    private static String              GLOBAL_SERVICE_URL;
    /**
     * Service base URLs, filled from prefs by loadConfig or from responses by getConfig and
     * getSession. They stay null until one of those has run, so each network method calls
     * ensureConfig before reading them.
     */
    private static String              USER_SERVICE_URL;
    private static String              NEWS_SERVICE_URL;
    private static String              CONNECT_SERVICE_URL;
    private static String              TRACKING_SERVICE_URL;
    private static String              IMAGE_SERVICE_URL;
    private static String              BACKGROUND_SERVICE_URL;
    /**
     * Kept as a string because it comes from resources, prefs and string concatenation.
     * getPackageId parses it on demand.
     */
    private static String              PACKAGE_ID;
    private static String              APP_VERSION;
    /**
     * A null REGION_ID is the single marker ensureConfig tests to decide that configuration has
     * not been loaded yet.
     */
    private static String              REGION_ID;
    private static String              REGION_CODE;
    private static String              REGION_LOCALE;
    /**
     * A null USER_ID means no session yet. ensureConfig then calls getSession, or throws when it
     * is not allowed to block; the background tasks simply skip their request.
     */
    private static String              USER_ID;
    /**
     * Filled in place by loadConfig from config.xml. getSession builds fresh lists and swaps them
     * in, so a caller that already holds one of these lists keeps the older contents.
     */
    private static ArrayList<Region>   REGIONS  = new ArrayList<Region>();
    private static ArrayList<Link>     LINKS    = new ArrayList<Link>();
    private static ArrayList<Advert>   ADVERTS  = new ArrayList<Advert>();
    private static ArrayList<Event>    EVENTS   = new ArrayList<Event>();
    /**
     * Server-supplied labels by edito type, consulted first by getEditoLabel before its resource
     * fallbacks.
     */
    private static SparseArray<String> EDITOS   = new SparseArray<String>();
    /**
     * Maps client pseudo tag ids (keys -1000 to -1024) to server tag ids. A value of 0 means the
     * feature is switched off, so getFlow returns an empty flow for it.
     */
    private static SparseIntArray      TAGS     = new SparseIntArray();
    /**
     * Gallery tag ids, persisted as a comma-separated string under "GalleryTagIds". getSession
     * merges the server list into it and setGalleryTagId edits it locally.
     */
    private static int[]               GALLERIES = new int[0];
    /**
     * Internal setting names mapped to string values, read through getString, getInt and getUrl.
     * Both loaders clear it and refill it completely.
     */
    private static Properties          SETTINGS = new Properties();
    /**
     * Lazily fetched provider list. Both loaders replace it with an empty list, so the next
     * getProviders call fetches it again for the new configuration.
     */
    private static ArrayList<Provider> PROVIDERS = new ArrayList<Provider>();

    /**
     * No instances; everything is reached statically.
     */
    private API() {
    }

    /**
     * Non-blocking start-up load. allowBlocking is false, so this makes no network call: it
     * reloads persisted config when the stored service URL and package id still match, and
     * otherwise leaves REGION_ID or USER_ID null for a later getConfig or getSession.
     */
    public static void initialize(Context context) {
        try {
            API.ensureConfig(context, true, true, false);
        }
        catch (IllegalStateException e) {
            // Wait for the explicit connexion
        }
        catch (Exception e) {
            // Any other failure, such as a malformed number in prefs, is only logged, and the
            // fields keep whatever was set before the exception.
            Log.e(e);
        }
    }

    /**
     * Sent as the Version parameter on every request built in this class.
     */
    public static int getApiVersion() {
        return 116;
    }

    public static String getAppVersion() {
        return APP_VERSION;
    }

    public static int getPackageId() {
        // Returns 0 while no config is loaded. A non-numeric PACKAGE_ID would throw
        // NumberFormatException here.
        return PACKAGE_ID != null ? Integer.parseInt(PACKAGE_ID) : 0;
    }

    public static int getRegionId() {
        // Returns 0 before config is loaded. Several tag helpers compare tag.regionId against this
        // value to detect a tag from another region.
        return REGION_ID != null ? Integer.parseInt(REGION_ID) : 0;
    }

    public static String getRegionCode() {
        return REGION_CODE;
    }

    public static String getUserId() {
        return USER_ID;
    }

    /**
     * Translates a client id to a server id. Ids ≤ -1000 are looked up in TAGS, and an unmapped
     * one gives 0; every other id passes through unchanged. Example: 42 → 42; -1009 → the stored
     * VideoNewsTagId value.
     */
    public static int getTagId(int tagId) {
        return tagId <= -1000 ? TAGS.get(tagId, 0) : tagId;
    }

    /**
     * Reverse of getTagId. SparseIntArray.indexOfValue returns the first match in ascending key
     * order, so when several pseudo ids share a server id, the most negative key wins. That is why
     * -1024, which copies -1009's value, is handled specially below.
     */
    public static int getClientTagId(int tagId) {
        // Map a server tag id back to its client pseudo tag id
        int idx = TAGS.indexOfValue(tagId);
        // A server id that no pseudo id maps to is returned unchanged.
        if (idx != -1) {
            int key = TAGS.keyAt(idx);
            // Both loaders set -1024 from the -1009 value, so a match on -1024 is reported as
            // -1009. When -1009 has been cleared, as the Rainbow branch does after moving the
            // video id to -1022, it is reported as -1022 instead.
            if (key == -1024) {
                if (getTagId(-1009) != 0) {
                    tagId = -1009;
                }
                else {
                    tagId = -1022;
                }
            }
            else if (key != -1010) {
                tagId = key;
            }
        }
        return tagId;
    }

    /**
     * initConfig chooses one of these two bases from the "preprod" boolean preference.
     * validateConfig compares the choice against the stored one.
     */
    private static final String PREPROD_SERVICE_URL    = "http://preprod.service.example";
    private static final String LIVE_SERVICE_URL       = "http://www.service.example";

    /**
     * Returns "" for any setting that was never filled.
     */
    public static String getString(String name) {
        return SETTINGS.getProperty(name, "");
    }

    /**
     * Missing settings read as 0. A stored value that is not an integer throws
     * NumberFormatException.
     */
    public static int getInt(String name) {
        return Integer.parseInt(SETTINGS.getProperty(name, "0"));
    }

    public static String getUrl(String name) {
        return SETTINGS.getProperty(name, "http://");
    }


    /**
     * Parses a comma-separated id list, the same format toString writes for "GalleryTagIds".
     */
    private static int[] parseInts(String s) {
        return IntArray.parse(s, ",");
    }

    private static String toString(int[] a) {
        return IntArray.toString(a, ",");
    }

    private static SharedPreferences getSharedPreferences(Context context, String name) {
        return Preferences.getSharedPreferences(context, name);
    }

    /**
     * getSession stores tag ids with putInt, but older data may hold strings. A ClassCastException
     * from getInt falls back to parsing the string, so a stored "12" reads as 12.
     */
    private static int getInt(SharedPreferences prefs, String key, int defValue) {
        try {
            return prefs.getInt(key, defValue);
        }
        catch (ClassCastException e) {
            return Integer.parseInt(prefs.getString(key, "" + defValue));
        }
    }

    /**
     * Missing key reads as "", which is handed to IntArray.parse.
     */
    private static int[] getInts(SharedPreferences prefs, String key) {
        return parseInts(prefs.getString(key, ""));
    }

    /**
     * Properties only hold strings, so the default is converted to text and parsed back. A missing
     * key returns defValue itself.
     */
    private static int getInt(Properties p, String key, int defValue) {
        return Integer.parseInt(p.getProperty(key, "" + defValue));
    }

    private static int[] getInts(Properties p, String key) {
        return parseInts(p.getProperty(key, ""));
    }

    /**
     * Derives the global service URL and the package id from local state only, with no network.
     * The vendor checks run in sequence and each later match overwrites PACKAGE_ID, so with
     * several present the last one (Huawei.isPreload) decides.
     */
    private static synchronized void initConfig(Context context) {
        // Get local configuration
        final boolean preprod = Preferences.getSharedPreferences(context).getBoolean("preprod", false);
        GLOBAL_SERVICE_URL = preprod ? PREPROD_SERVICE_URL : LIVE_SERVICE_URL;
        // Tablet and phone builds use different package id resources.
        PACKAGE_ID = context.getString(Config.isTablet(context) ? R.string.package_id_tablet : R.string.package_id);

        // A non-null customer id from Lovell replaces the resource package id.
        String customerId = Lovell.getCustomerId(context);
        if (customerId != null) {
            PACKAGE_ID = "" + Lovell.getPackageId(context);
        }

        boolean leftpage = Leftpage.isEnabled(context);
        if (leftpage) {
            PACKAGE_ID = "" + Leftpage.getPackageId(context);
        }

        boolean blinkfeed = Blinkfeed.isEnabled(context);
        if (blinkfeed) {
            PACKAGE_ID = "" + Blinkfeed.getPackageId(context);
        }

        boolean rainbow = Rainbow.isRainbow(context);
        if (rainbow) {
            PACKAGE_ID = "" + Rainbow.getPackageId(context);
        }

        boolean huawei = Huawei.isPreload(context);
        if (huawei) {
            PACKAGE_ID = "" + Huawei.getPackageId(context);
        }
    }

    /**
     * Persisted config is reused only when both the stored GlobalService and the stored PackageId
     * equal the freshly derived ones. Switching the preprod preference or the package therefore
     * forces a refetch; empty prefs return false because equals(null) is false.
     */
    private static synchronized boolean validateConfig(Context context, SharedPreferences prefs) {
        initConfig(context);

        String baseUrl = prefs.getString("GlobalService", null);
        if (GLOBAL_SERVICE_URL.equals(baseUrl)) {
            String packageId = prefs.getString("PackageId", null);
            if (PACKAGE_ID.equals(packageId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds every static field from prefs and config.xml, reading the keys that getConfig and
     * getSession wrote. It must stay in step with those writers whenever a key is renamed.
     */
    private static synchronized void loadConfig(Context context, SharedPreferences prefs) {
        // Get remote configuration (@see getConfig())
        USER_SERVICE_URL = prefs.getString("UserService", null);
        NEWS_SERVICE_URL = prefs.getString("NewsService", null);
        CONNECT_SERVICE_URL = prefs.getString("ConnectService", null);
        TRACKING_SERVICE_URL = prefs.getString("TrackingService", null);
        IMAGE_SERVICE_URL = prefs.getString("ImageService", null);
        BACKGROUND_SERVICE_URL = prefs.getString("BackgroundService", null);
        APP_VERSION = prefs.getString("CurrentVersion", null);
        REGION_ID = prefs.getString("RegionId", null);
        REGION_CODE = prefs.getString("RegionCode", null);
        REGION_LOCALE = prefs.getString("Locale", null);
        USER_ID = prefs.getString("UserId", null);
        // These lists are cleared rather than replaced because the same objects are handed to
        // parseConfig, which fills them.
        REGIONS.clear();
        LINKS.clear();
        ADVERTS.clear();
        EVENTS.clear();
        EDITOS.clear();
        try {
            // config.xml is written only by getSession. Before the first session the file is
            // missing, and the lists stay empty without an error.
            FileInputStream in = context.openFileInput("config.xml");
            try {
                Parser.parseConfig(in, REGIONS, LINKS, ADVERTS, EVENTS, EDITOS);
            }
            finally {
                in.close();
            }
        }
        catch (FileNotFoundException e) {
            // Ignore
        }
        catch (Exception e) {
            Log.e(e);
        }

        // Misc fixes
        TAGS.clear();
        // Defaults such as -53 for AllMyNewsTagId apply only when neither getSession nor an older
        // version stored a value. They match the defaults getSession uses, so both paths build the
        // same map.
        TAGS.put(-1000, API.getInt(prefs, "LatestNewsTagId", 0));
        TAGS.put(-1001, API.getInt(prefs, "AllMyNewsTagId", -53));
        TAGS.put(-1003, API.getInt(prefs, "BreakingNewsTagId", 0));
        TAGS.put(-1005, API.getInt(prefs, "EditorialNewsTagId", 0));
        TAGS.put(-1006, API.getInt(prefs, "MostMoodedNewsTagId", 0));
        TAGS.put(-1008, API.getInt(prefs, "GalleryNewsTagId", 0));
        TAGS.put(-1009, API.getInt(prefs, "VideoNewsTagId", 0));
        // -1024 shares the video server id. It is copied before the Rainbow branch clears -1009,
        // so it keeps that id.
        TAGS.put(-1024, TAGS.get(-1009));
        TAGS.put(-1010, API.getInt(prefs, "AddTagId", 0));
        TAGS.put(-1014, API.getInt(prefs, "OneFeedNewsTagId", -105));
        TAGS.put(-1015, API.getInt(prefs, "DigestNewsTagId", -106));
        TAGS.put(-1016, API.getInt(prefs, "ProfileNewsTagId", -104));
        TAGS.put(-1017, API.getInt(prefs, "TrendingNewsTagId", 0));
        // -1019 maps to itself instead of to a server id, so getTagId(-1019) stays non-zero and
        // the tag is not treated as disabled.
        TAGS.put(-1019, -1019);
        TAGS.put(-1018, API.getInt(prefs, "MostCommentedNewsTagId", 0));

        // Only used by the Rainbow branch below. getSession saves it under this key from a
        // differently named server property.
        int StartupNewsTagId = API.getInt(prefs, "StartupNewsTagId", 0);
        // Rainbow moves the trending id from -1017 to -1020 and the video id from -1009 to -1022,
        // points -1019 at -1021 and records the startup tag under -1023. Each moved source is then
        // zeroed.
        if (Rainbow.isRainbow(context)) {
            TAGS.put(-1020, TAGS.get(-1017));
            TAGS.put(-1017, 0);
            TAGS.put(-1019, -1021);
            TAGS.put(-1022, TAGS.get(-1009));
            TAGS.put(-1009, 0);
            TAGS.put(-1023, StartupNewsTagId);
        }

        // getSession stores VideoNews2 and TrendingTopics already inverted from the server's
        // "Disabled" flags as 1 or 0. The default 0 means both stay hidden when nothing was
        // stored.
        boolean showVideos = API.getInt(prefs, "VideoNews2", 0) != 0;
        boolean showTrending = API.getInt(prefs, "TrendingTopics", 0) != 0;

        // Hiding videos only zeroes -1024; -1009 keeps its id, so its video flow can still be
        // requested.
        if (!showVideos) {
            TAGS.put(-1024, 0);
        }
        if (!showTrending) {
            TAGS.put(-1019, 0);
            TAGS.put(-1021, 0);
        }

        // Replaces the in-memory galleries with the persisted list, which already contains the
        // merge done by getSession and any local edits.
        GALLERIES = API.getInts(prefs, "GalleryTagIds");

        // Add extra settings
        SETTINGS.clear();
        // Prefs keys on the right are what getSession writes, and the trailing comments name the
        // server properties they came from. Defaults mirror getSession's, except that "contact" is
        // stored there already prefixed with "mailto:".
        SETTINGS.setProperty("featured", prefs.getString("AddTagMessage", ""));
        SETTINGS.setProperty("download", prefs.getString("DownloadUrl", "http://")); // & UrlDownloadAPK
        SETTINGS.setProperty("promo", prefs.getString("PromotionEndDate", "1970-01-01")); // & PromotionEndDate2
        SETTINGS.setProperty("feedback", prefs.getString("FeedbackUrl", "http://")); // & UrlFeedback
        SETTINGS.setProperty("contact", prefs.getString("ContactEmail", "mailto:"));
        SETTINGS.setProperty("contact2", prefs.getString("ContactEmailTech", "mailto:")); // & ContactEmailTech
        SETTINGS.setProperty("cgu", prefs.getString("CguUrl", "http://")); // & UrlCGU
        SETTINGS.setProperty("facebook", prefs.getString("FacebookAppId", "")); // & FacebookAppId
        SETTINGS.setProperty("facebook_secret", prefs.getString("FacebookAppSecret", "")); // & FacebookSecretiPhone
        SETTINGS.setProperty("comments", prefs.getString("FacebookCommentsUrl", "http://")); // & FacebookCommentsUrl
        SETTINGS.setProperty("twitter_key", prefs.getString("TwitterConsumerKey", "")); // & OAuthConsumerKey
        SETTINGS.setProperty("twitter_secret", prefs.getString("TwitterConsumerSecret", "")); // & OAuthConsumerSecret
        SETTINGS.setProperty("yahoo", prefs.getString("YahooAppId", "")); // & YahooAppId
        SETTINGS.setProperty("wechat", prefs.getString("WeChatAppKey", "")); // & WeChatAppKey
        SETTINGS.setProperty("weibo", prefs.getString("WeiboAppKey", "")); // & WeiboAppKey
        SETTINGS.setProperty("invalid_token", prefs.getString("RefreshTokenInvalid", "0"));
        SETTINGS.setProperty("session_timeout", prefs.getString("SessionTimeout", "1200000"));
        SETTINGS.setProperty("premium_sessions", prefs.getString("PremiumSessions", "3"));
        SETTINGS.setProperty("interstitial_capping", prefs.getString("SkipInterstitial", "0"));
        SETTINGS.setProperty("preroll_capping", prefs.getString("SkipPreroll", "0"));
        SETTINGS.setProperty("facebook_capping", prefs.getString("MaxInterstitial_46", "0"));
        SETTINGS.setProperty("rss", prefs.getString("RSSEnabled", "0"));
        SETTINGS.setProperty("push", prefs.getString("PushEnabled", "0"));
        SETTINGS.setProperty("content_version", prefs.getString("ContentVersion", "0"));
        SETTINGS.setProperty("buffer_size", prefs.getString("ActivitiesBufferSize", "10")); // ActivitiesBufferSize instead of SetActivitiesBufferSize

        // Reset providers
        PROVIDERS = new ArrayList<Provider>();
    }

    /**
     * Two independent checks, config first, because getSession needs USER_SERVICE_URL. With
     * allowBlocking each missing part is fetched over the network; without it an
     * IllegalStateException is thrown. The method is synchronized on API.class, and getConfig and
     * getSession re-enter that lock.
     */
    private static synchronized void ensureConfig(Context context, boolean checkConfig, boolean checkUser, boolean allowBlocking) throws Exception {
        // Once REGION_ID is set, configuration is never validated again during this process, even
        // if prefs change underneath.
        if (checkConfig && REGION_ID == null) {
            SharedPreferences prefs = getSharedPreferences(context, "config");
            if (validateConfig(context, prefs)) {
                loadConfig(context, prefs);
            }
            else if (allowBlocking) {
                // Region 0 lets the server choose. getConfig sets REGION_ID but not USER_ID, so
                // the user check below may still trigger a session.
                getConfig(context, 0);
            }
            else {
                // The non-blocking path used by initialize. Callers later trigger the fetch
                // through a blocking method.
                throw new IllegalStateException("Missing configuration. Call getConfig() first");
            }
        }
        if (checkUser && USER_ID == null) {
            if (allowBlocking) {
                // getSession calls ensureConfig with checkUser false, so this does not recurse.
                // The source "recover" is sent to the server as the Source parameter.
                getSession(context, "recover");
            }
            else {
                throw new IllegalStateException("Missing user ID. Call getSession() first");
            }
        }
    }

    /**
     * The blocking form used by every request method, so any of them may first perform GetConfig
     * and GetSession.
     */
    private static synchronized void ensureConfig(Context context) throws Exception {
        ensureConfig(context, true, true, true);
    }

    /**
     * The URL always ends in "?" before any parameter. addParam relies on that trailing character
     * to decide whether to prepend '&'.
     */
    private static StringBuffer getUrl(String baseUrl, String path) {
        return new StringBuffer(baseUrl + path + "?");
    }

    /**
     * Identity mapping. Every parameter name passes through here unchanged.
     */
    private static String getKey(String key) {
        return key;
    }

    /**
     * -1 means "omit". getSimOperatorMcc returns -1 when unknown, and getTemplate passes -1 for a
     * missing article, so those parameters are dropped. 0 is still sent.
     */
    private static void addParam(StringBuffer url, String key, int value) {
        if (value != -1) {
            // First parameter after '?' gets no separator. Example: "base/Flow/GetHome?" becomes
            // "…?Version=116", then "&PackageId=…" is appended.
            if (url.charAt(url.length() - 1) != '?') {
                url.append('&');
            }
            url.append(getKey(key)).append('=').append(value);
        }
    }

    /**
     * Null or empty values are omitted, so optional ids like AccountId vanish when absent. Values
     * are percent-encoded with Uri.encode, while keys are appended raw.
     */
    private static void addParam(StringBuffer url, String key, String value) {
        if (value != null && value.length() > 0) {
            if (url.charAt(url.length() - 1) != '?') {
                url.append('&');
            }
            url.append(getKey(key)).append('=').append(Uri.encode(value));
        }
    }

    /**
     * Builds POST body fields with the same omit-if-empty rule. connectAccount and updateAccount
     * then send no body at all when the password was empty.
     */
    private static void addParam(Properties params, String key, String value) {
        if (value != null && value.length() > 0) {
            params.setProperty(key, value);
        }
    }

    /**
     * Callers check the type before entering their try/finally, so this method disconnects on its
     * own before throwing. A missing header becomes the string "null" and also fails.
     */
    private static void ensureContentType(HttpConnection cnx, String contentType) throws Exception {
        if (!("" + cnx.getContentType()).startsWith(contentType)) {
            IOException e = new IOException("Invalid content-type: " + cnx.getContentType());
            cnx.disconnect();
            throw new NetworkError(7, e);
        }
    }

    /**
     * Offset in milliseconds between the server's clock and the local one, shared by every
     * request.
     */
    private static long m_delta = 0;

    private static void setCurrentTimeMillis(long date) {
        // Recomputed from each response's Date header. Example: server 1,000,500 and local
        // 1,000,000 give +500. A response without a date (0) resets the offset to 0.
        m_delta = date != 0 ? date - System.currentTimeMillis() : 0;
    }

    /**
     * Local time corrected by the last server offset, for callers that need server-aligned time.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis() + m_delta;
    }

    /**
     * Configuration.mcc is 0 when undefined. That case is turned into -1 so addParam leaves MCC
     * out.
     */
    private static int getSimOperatorMcc(Context context) {
        Configuration config = context.getResources().getConfiguration();
        return config.mcc != 0 ? config.mcc : -1;
    }

    private static int getSimOperatorMnc(Context context) {
        Configuration config = context.getResources().getConfiguration();
        // 0 (undefined) becomes -1 and is omitted. 65535 is Configuration.MNC_ZERO, the platform's
        // marker for a real MNC of zero, and is sent as 0. Any other value is sent unchanged.
        return config.mnc != 0 ? config.mnc != 65535 ? config.mnc : 0 : -1;
    }

    /**
     * An empty ISO code is dropped by addParam.
     */
    private static String getSimCountryIso(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSimCountryIso();
    }

    /**
     * Calls initConfig rather than ensureConfig, so it works before any configuration exists.
     * regionId 0 asks the server to choose a region. A non-zero regionId switches region, sends
     * the previous ids and wipes local data that belongs to the old region.
     */
    public static void getConfig(Context context, int regionId) throws Exception {
        initConfig(context);

        StringBuffer url = getUrl(GLOBAL_SERVICE_URL, "/Config/GetConfig");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", regionId);
        addParam(url, "Language", Locale.getDefault().getLanguage());
        addParam(url, "Country", getSimCountryIso(context));
        // Only a region switch reports the previous region, user and account, so the server can
        // carry the user across.
        if (regionId != 0) {
            addParam(url, "OldRegionId", REGION_ID);
            addParam(url, "OldUserId", USER_ID);
            addParam(url, "AccountId", AccountManager.getAccountId(context));
        }

        // Network errors propagate from here before any state is touched.
        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            // Null lists make parseConfig return only the properties. Regions, links, adverts,
            // events and editos are filled later by getSession.
            Properties p = Parser.parseConfig(cnx.getInputStream(), null, null, null, null, null);
            // Fields and prefs are updated under the same lock ensureConfig holds, so no reader
            // sees half of the new configuration.
            synchronized (API.class) {
                SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
                editor.putString("GlobalService", GLOBAL_SERVICE_URL);
                USER_SERVICE_URL = p.getProperty("UserService");
                editor.putString("UserService", USER_SERVICE_URL);
                NEWS_SERVICE_URL = p.getProperty("NewsService");
                editor.putString("NewsService", NEWS_SERVICE_URL);
                CONNECT_SERVICE_URL = p.getProperty("ConnectService");
                editor.putString("ConnectService", CONNECT_SERVICE_URL);
                TRACKING_SERVICE_URL = p.getProperty("TrackingService");
                editor.putString("TrackingService", TRACKING_SERVICE_URL);
                // The server's CDN key is stored under the plain "ImageService" key that
                // loadConfig reads.
                IMAGE_SERVICE_URL = p.getProperty("ImageServiceCDN");
                editor.putString("ImageService", IMAGE_SERVICE_URL);
                BACKGROUND_SERVICE_URL = p.getProperty("BackgroundService");
                editor.putString("BackgroundService", BACKGROUND_SERVICE_URL);
                // Favorites, saved news, flags, filter and cache all belong to the old region.
                // They are cleared before the new REGION_ID is published.
                if (regionId != 0) {
                    // Reset old data
                    Cache.clear(context);
                    BaseActivity.clearFavorites(context);
                    BaseActivity.clearSavedNews(context);
                    BaseActivity.clearNewsFlags(context);
                    BaseActivity.clearFilter(context);
                }
                editor.putString("PackageId", PACKAGE_ID);
                // An explicit region wins over the server's choice. Setting REGION_ID here is what
                // marks configuration as loaded for ensureConfig.
                REGION_ID = regionId != 0 ? "" + regionId : p.getProperty("RegionId");
                editor.putString("RegionId", REGION_ID);
                // apply writes asynchronously. GlobalService and PackageId are stored so
                // validateConfig accepts this config on the next start.
                editor.apply();
            }
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Needs configuration but not a user. A first session sends locale, SIM country and install
     * referer; an existing user sends UserId and AccountId instead. Handset, OS and app version
     * are always sent, and the response refreshes URLs, lists, tag ids and settings.
     */
    public static void getSession(Context context, String source) throws Exception {
        ensureConfig(context, true, false, true);

        StringBuffer url = getUrl(USER_SERVICE_URL, "/Config/GetSession");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        if (USER_ID == null) {
            addParam(url, "Language", Locale.getDefault().getLanguage());
            addParam(url, "Country", getSimCountryIso(context));
            addParam(url, "Referer", Tracker.getReferer(context, null));
        }
        else {
            addParam(url, "UserId", USER_ID);
            addParam(url, "AccountId", AccountManager.getAccountId(context));
        }
        addParam(url, "HandsetName", Build.MODEL);
        addParam(url, "OSVersion", "Android/" + Build.VERSION.RELEASE);
        addParam(url, "AppVersion", BaseActivity.getPackageInfo(context).versionName);
        addParam(url, "Source", source);

        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            // The response is parsed into fresh lists that are swapped in only after a successful
            // parse, so a failure leaves the previous lists in place.
            ArrayList<Region> _REGIONS = new ArrayList<Region>();
            ArrayList<Link> _LINKS = new ArrayList<Link>();
            ArrayList<Advert> _ADVERTS = new ArrayList<Advert>();
            ArrayList<Event> _EVENTS = new ArrayList<Event>();
            SparseArray<String> _EDITOS = new SparseArray<String>();
            InputStream in = cnx.getInputStream();
            Properties p = Parser.parseConfig(in, _REGIONS, _LINKS, _ADVERTS, _EVENTS, _EDITOS);
            synchronized (API.class) {
                SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
                // Unlike getConfig, a missing key keeps the current URL through the getProperty
                // default instead of nulling it.
                USER_SERVICE_URL = p.getProperty("UserService", USER_SERVICE_URL);
                editor.putString("UserService", USER_SERVICE_URL);
                NEWS_SERVICE_URL = p.getProperty("NewsService", NEWS_SERVICE_URL);
                editor.putString("NewsService", NEWS_SERVICE_URL);
                CONNECT_SERVICE_URL = p.getProperty("ConnectService", CONNECT_SERVICE_URL);
                editor.putString("ConnectService", CONNECT_SERVICE_URL);
                TRACKING_SERVICE_URL = p.getProperty("TrackingService", TRACKING_SERVICE_URL);
                editor.putString("TrackingService", TRACKING_SERVICE_URL);
                IMAGE_SERVICE_URL = p.getProperty("ImageServiceCDN", IMAGE_SERVICE_URL);
                editor.putString("ImageService", IMAGE_SERVICE_URL);
                BACKGROUND_SERVICE_URL = p.getProperty("BackgroundService", BACKGROUND_SERVICE_URL);
                editor.putString("BackgroundService", BACKGROUND_SERVICE_URL);
                APP_VERSION = p.getProperty("CurrentVersion");
                editor.putString("CurrentVersion", APP_VERSION);
                REGION_CODE = p.getProperty("RegionCode");
                editor.putString("RegionCode", REGION_CODE);
                REGION_LOCALE = p.getProperty("Locale");
                editor.putString("Locale", REGION_LOCALE);
                // The user id is taken from the server only on the first session. An existing
                // USER_ID is never replaced here.
                if (USER_ID == null) {
                    USER_ID = p.getProperty("UserId");
                    editor.putString("UserId", USER_ID);
                }
                REGIONS = _REGIONS;
                LINKS = _LINKS;
                ADVERTS = _ADVERTS;
                EVENTS = _EVENTS;
                EDITOS = _EDITOS;
                // Persists the new lists for loadConfig. A write failure is only logged, and the
                // in-memory lists are already updated.
                try {
                    FileOutputStream out = context.openFileOutput("config.xml", Context.MODE_PRIVATE);
                    try {
                        Writer.writeConfig(out, new Properties(), REGIONS, LINKS, ADVERTS, EVENTS, EDITOS);
                    }
                    finally {
                        out.close();
                    }
                }
                catch (Exception e) {
                    Log.e(e);
                }

                // Misc fixes
                TAGS.clear();
                // Each entry is also written with putInt. That is why getInt(prefs, …) tries
                // getInt before falling back to parsing a string.
                TAGS.put(-1000, API.getInt(p, "LatestNewsTagId", 0));
                editor.putInt("LatestNewsTagId", TAGS.get(-1000));
                TAGS.put(-1001, API.getInt(p, "AllMyNewsTagId", -53));
                editor.putInt("AllMyNewsTagId", TAGS.get(-1001));
                TAGS.put(-1003, API.getInt(p, "BreakingNewsTagId", 0));
                editor.putInt("BreakingNewsTagId", TAGS.get(-1003));
                TAGS.put(-1005, API.getInt(p, "EditorialNewsTagId", 0));
                editor.putInt("EditorialNewsTagId", TAGS.get(-1005));
                TAGS.put(-1006, API.getInt(p, "MostMoodedNewsTagId", 0));
                editor.putInt("MostMoodedNewsTagId", TAGS.get(-1006));
                TAGS.put(-1008, API.getInt(p, "GalleryNewsTagId", 0));
                editor.putInt("GalleryNewsTagId", TAGS.get(-1008));
                TAGS.put(-1009, API.getInt(p, "VideoNewsTagId", 0));
                editor.putInt("VideoNewsTagId", TAGS.get(-1009));
                TAGS.put(-1024, TAGS.get(-1009));
                TAGS.put(-1010, API.getInt(p, "AddTagId", 0));
                editor.putInt("AddTagId", TAGS.get(-1010));
                TAGS.put(-1014, API.getInt(p, "OneFeedNewsTagId", -105));
                editor.putInt("OneFeedNewsTagId", TAGS.get(-1014));
                TAGS.put(-1015, API.getInt(p, "DigestNewsTagId", -106));
                editor.putInt("DigestNewsTagId", TAGS.get(-1015));
                TAGS.put(-1016, API.getInt(p, "ProfileNewsTagId", -104));
                editor.putInt("ProfileNewsTagId", TAGS.get(-1016));
                TAGS.put(-1017, API.getInt(p, "TrendingNewsTagId", 0));
                editor.putInt("TrendingNewsTagId", TAGS.get(-1017));
                TAGS.put(-1019, -1019);
                TAGS.put(-1018, API.getInt(p, "MostCommentedNewsTagId", 0));
                editor.putInt("MostCommentedNewsTagId", TAGS.get(-1018));
                // Read from the server under one property name but stored as "StartupNewsTagId",
                // the key loadConfig reads.
                int StartupNewsTagId = API.getInt(p, "SamsungStartupTagId", 0);
                editor.putInt("StartupNewsTagId", StartupNewsTagId);
                if (Rainbow.isRainbow(context)) {
                    TAGS.put(-1020, TAGS.get(-1017));
                    TAGS.put(-1017, 0);
                    TAGS.put(-1019, -1021);
                    TAGS.put(-1022, TAGS.get(-1009));
                    TAGS.put(-1009, 0);
                    TAGS.put(-1023, StartupNewsTagId);
                }

                // We have the opposite values for Video News
                boolean showVideos = API.getInt(p, "VideoNewsMostViewedDisabled", 0) != 1;
                // Stores the inverted flag: VideoNewsMostViewedDisabled=1 gives VideoNews2=0,
                // which zeroes -1024 here and again on the next loadConfig.
                editor.putInt("VideoNews2", showVideos ? 1 : 0);
                boolean showTrending = API.getInt(p, "TrendingTopicsDisabled", 0) != 1;
                editor.putInt("TrendingTopics", showTrending ? 1 : 0);

                if (!showVideos) {
                    TAGS.put(-1024, 0);
                }
                if (!showTrending) {
                    TAGS.put(-1019, 0);
                    TAGS.put(-1021, 0);
                }

                // A merge rather than a replacement, so gallery ids added locally through
                // setGalleryTagId survive a session refresh.
                GALLERIES = IntArray.merge(GALLERIES, API.getInts(p, "GalleryTagIds"));
                editor.putString("GalleryTagIds", API.toString(GALLERIES));

                // Add extra settings
                SETTINGS.clear();
                SETTINGS.setProperty("featured", p.getProperty("AddTagMessage", ""));
                editor.putString("AddTagMessage", SETTINGS.getProperty("featured"));
                SETTINGS.setProperty("download", p.getProperty("UrlDownloadAPK", "http://"));
                editor.putString("DownloadUrl", SETTINGS.getProperty("download"));
                SETTINGS.setProperty("promo", p.getProperty("PromotionEndDate2", "1970-01-01"));
                editor.putString("PromotionEndDate", SETTINGS.getProperty("promo"));
                SETTINGS.setProperty("feedback", p.getProperty("UrlFeedback", "http://"));
                editor.putString("FeedbackUrl", SETTINGS.getProperty("feedback"));
                // The "mailto:" prefix is added before storing, so loadConfig reads the stored
                // value as is. An absent address yields a bare "mailto:".
                SETTINGS.setProperty("contact", "mailto:" + p.getProperty("ContactEmail", ""));
                editor.putString("ContactEmail", SETTINGS.getProperty("contact"));
                SETTINGS.setProperty("contact2", "mailto:" + p.getProperty("ContactEmailTech", ""));
                editor.putString("ContactEmailTech", SETTINGS.getProperty("contact2"));
                SETTINGS.setProperty("cgu", p.getProperty("UrlCGU", "http://"));
                editor.putString("CguUrl", SETTINGS.getProperty("cgu"));
                SETTINGS.setProperty("facebook", p.getProperty("FacebookAppId", ""));
                editor.putString("FacebookAppId", SETTINGS.getProperty("facebook"));
                SETTINGS.setProperty("facebook_secret", p.getProperty("FacebookSecretiPhone", ""));
                editor.putString("FacebookAppSecret", SETTINGS.getProperty("facebook_secret"));
                SETTINGS.setProperty("comments", p.getProperty("FacebookCommentsUrl", "http://"));
                editor.putString("FacebookCommentsUrl", SETTINGS.getProperty("comments"));
                SETTINGS.setProperty("twitter_key", p.getProperty("OAuthConsumerKey", ""));
                editor.putString("TwitterConsumerKey", SETTINGS.getProperty("twitter_key"));
                SETTINGS.setProperty("twitter_secret", p.getProperty("OAuthConsumerSecret", ""));
                editor.putString("TwitterConsumerSecret", SETTINGS.getProperty("twitter_secret"));
                SETTINGS.setProperty("yahoo", p.getProperty("YahooAppId", "YOUR_YAHOO_APP_ID"));
                editor.putString("YahooAppId", SETTINGS.getProperty("yahoo"));
                SETTINGS.setProperty("wechat", p.getProperty("WeChatAppKey", ""));
                editor.putString("WeChatAppKey", SETTINGS.getProperty("wechat"));
                SETTINGS.setProperty("weibo", p.getProperty("WeiboAppKey", ""));
                editor.putString("WeiboAppKey", SETTINGS.getProperty("weibo"));
                SETTINGS.setProperty("invalid_token", p.getProperty("RefreshTokenInvalid", "0"));
                editor.putString("RefreshTokenInvalid", SETTINGS.getProperty("invalid_token"));
                SETTINGS.setProperty("session_timeout", p.getProperty("SessionTimeout", "1200000"));
                editor.putString("SessionTimeout", SETTINGS.getProperty("session_timeout"));
                SETTINGS.setProperty("premium_sessions", p.getProperty("PremiumSessions", "3"));
                editor.putString("PremiumSessions", SETTINGS.getProperty("premium_sessions"));
                SETTINGS.setProperty("interstitial_capping", p.getProperty("SkipInterstitial", "0"));
                editor.putString("SkipInterstitial", SETTINGS.getProperty("interstitial_capping"));
                SETTINGS.setProperty("preroll_capping", p.getProperty("SkipPreroll", "0"));
                editor.putString("SkipPreroll", SETTINGS.getProperty("preroll_capping"));
                SETTINGS.setProperty("facebook_capping", p.getProperty("MaxInterstitial_46", "0"));
                editor.putString("MaxInterstitial_46", SETTINGS.getProperty("facebook_capping"));
                SETTINGS.setProperty("rss", p.getProperty("RSSEnabled", "0"));
                editor.putString("RSSEnabled", SETTINGS.getProperty("rss"));
                // We have the opposite values for push
                SETTINGS.setProperty("push", p.getProperty("PullDisabled", "0"));
                // The server's PullDisabled value is stored unchanged as "push", under the prefs
                // key PushEnabled.
                editor.putString("PushEnabled", SETTINGS.getProperty("push"));
                SETTINGS.setProperty("content_version", p.getProperty("ContentVersion", "0"));
                editor.putString("ContentVersion", SETTINGS.getProperty("content_version"));
                // The server key SetActivitiesBufferSize is stored under ActivitiesBufferSize,
                // which loadConfig reads.
                SETTINGS.setProperty("buffer_size", p.getProperty("SetActivitiesBufferSize", "10"));
                editor.putString("ActivitiesBufferSize", SETTINGS.getProperty("buffer_size"));

                // Ad settings
                Enumeration<Object> e = p.keys();
                // Every response key starting with "GearInterstitial" is copied verbatim into
                // prefs but not into SETTINGS. Other code must read those keys from the "config"
                // prefs.
                while (e.hasMoreElements()) {
                    String key = (String) e.nextElement();
                    if (key.startsWith("GearInterstitial")) {
                        String value = p.getProperty(key, null);
                        editor.putString(key, value);
                    }
                }

                // Reset providers
                PROVIDERS = new ArrayList<Provider>();

                // Only an activity context refreshes its cached favorites and filter and cleans
                // the cache. Services and other contexts skip this step.
                if (context instanceof BaseActivity) {
                    Cache.clean(context);
                    ((BaseActivity) context).getFavorites();
                    ((BaseActivity) context).getFilter();
                }

                // Applied last, after every in-memory field has been updated, so prefs and memory
                // describe the same session.
                editor.apply();
            }
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Builds a comma list of server ids, optionally suffixed "_lastIdx". With scan set,
     * non-aggregable tags are skipped. An empty result sends "0" so the parameter is still
     * present, while a null list omits it entirely. Example: tag 5 with lastIdx 30 gives "5_30".
     */
    private static void addTags(StringBuffer url, String key, ArrayList<Tag> tags, boolean lastIdx, boolean scan) {
        if (tags != null) {
            StringBuffer buf = new StringBuffer();
            for (Tag tag : tags) {
                if (scan && !tag.isAggregable()) {
                    continue;
                }
                if (buf.length() > 0) {
                    buf.append(',');
                }
                // Pseudo ids are translated here, so a disabled one is sent as 0.
                buf.append(getTagId(tag.id));
                if (lastIdx) {
                    buf.append("_" + tag.lastIdx);
                }
            }
            if (buf.length() == 0) {
                buf.append(0);
            }
            addParam(url, key, buf.toString());
        }
    }

    /**
     * Lists only the providers whose filter flag is set. When none are set the buffer stays empty
     * and addParam drops the parameter.
     */
    private static void addFilter(StringBuffer url, String key, ArrayList<Provider> filter) {
        if (filter != null) {
            StringBuffer buf = new StringBuffer();
            for (Provider provider : filter) {
                if (provider.filter) {
                    if (buf.length() > 0) {
                        buf.append(',');
                    }
                    buf.append(provider.id);
                }
            }
            addParam(url, key, buf.toString());
        }
    }

    /**
     * The reading profile is serialized by Database.save and sent Base64-encoded in the POST body
     * rather than in the URL.
     */
    private static void addProfile(Properties params, String key, Profile p, int nbRead) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Database.save(out, p, nbRead, 0, 0);
        // NO_WRAP keeps the Base64 text on a single line inside the form field.
        addData(params, key, out.toByteArray());
    }

    private static void addData(Properties params, String key, byte[] data) throws IOException {
        params.setProperty(key, Base64.encodeToString(data, Base64.NO_WRAP));
    }


    /**
     * An activity supplies its in-memory favorites; any other context loads them from the
     * database. With includeFakeTags the fake favorites are inserted at the front of the list.
     */
    private static ArrayList<Tag> getFavorites(Context context, boolean includeFakeTags) {
        ArrayList<Tag> favorites;
        if (context instanceof BaseActivity) {
            favorites = ((BaseActivity) context).getFavorites(includeFakeTags);
        }
        else {
            favorites = com.solvarex.appygamer.db.Database.loadFavorites(context);
            if (includeFakeTags) {
                favorites.addAll(0, com.solvarex.appygamer.db.Database.loadFakeFavorites(context));
            }
        }
        return favorites;
    }

    /**
     * An aggregate tag stands for all of the user's favorites; any other tag is sent on its own.
     */
    private static ArrayList<Tag> getTags(Context context, Tag tag) {
        ArrayList<Tag> tags;
        if (tag.isAggregate()) {
            tags = getFavorites(context, false);
        }
        else {
            tags = new ArrayList<Tag>();
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Same split as getFavorites: the activity's filter, or the filter loaded from the database.
     */
    private static ArrayList<Provider> getFilter(Context context) {
        return context instanceof BaseActivity ? ((BaseActivity) context).getFilter() : com.solvarex.appygamer.db.Database.loadFilter(context);
    }

    /**
     * An empty list is returned unchanged with no network call. Otherwise the server's tag list is
     * returned, followed by every input tag whose server id is negative, which the server cannot
     * know.
     */
    public static ArrayList<Tag> filterTags(Context context, ArrayList<Tag> tags) throws Exception {
        if (tags.size() != 0) {
            ensureConfig(context);

            StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetHTCLegacyTags");
            addParam(url, "Version", getApiVersion());
            addParam(url, "PackageId", PACKAGE_ID);
            addParam(url, "RegionId", REGION_ID);
            addTags(url, "Tags", tags, false, false);

            HttpConnection cnx = HttpClient.doGet(context, url.toString());
            ensureContentType(cnx, "text/xml");
            setCurrentTimeMillis(cnx.getDate());
            try {
                InputStream in = cnx.getInputStream();
                // Parse the list and add user tags
                ArrayList<Tag> results = readTags(context, in);
                for (Tag tag : tags) {
                    // Example: AllMyNews keeps its default -53 and is re-added. Pseudo ids mapped
                    // to 0 are dropped, because 0 is not below zero.
                    if (API.getTagId(tag.id) < 0) {
                        results.add(tag);
                    }
                }
                tags = results;
            } finally {
                cnx.disconnect();
            }
        }
        return tags;
    }

    /**
     * Merges server results with the requested tags. A requested tag returned with lastIdx 0 has
     * its counters reset to its topIdx; a requested tag missing from the results is appended as an
     * empty tag built by Tag.makeTag. A null request resets every result. Matching relies on
     * Tag.equals.
     */
    private static ArrayList<Tag> updateTags(Context context, ArrayList<Tag> tags, ArrayList<Tag> results) {
        if (tags != null) {
            for (Tag tag : tags) {
                int idx = results.indexOf(tag);
                if (idx != -1) {
                    Tag result = results.get(idx);
                    if (tag.lastIdx == 0) {
                        // Reset counters
                        result.newCount = 0;
                        result.lastIdx = result.topIdx;
                    }
                    continue;
                }
                Tag result = Tag.makeTag(context, tag.id, tag.name, tag.regionId, null);
                results.add(result);
            }
        }
        else {
            for (Tag result : results) {
                // Reset counters
                result.newCount = 0;
                result.lastIdx = result.topIdx;
            }
        }
        return results;
    }

    /**
     * Forwards with no Source parameter.
     */
    public static ArrayList<Tag> getHome(Context context, ArrayList<Tag> tags, int nbNews, boolean counters) throws Exception {
        return getHome(context, tags, nbNews, counters, null);
    }

    /**
     * An empty list returns an empty result with no request. A null list asks the server for its
     * default home and sends no Tags or Filter.
     */
    public static ArrayList<Tag> getHome(Context context, ArrayList<Tag> tags, int nbNews, boolean counters, String source) throws Exception {
        if (tags != null && tags.size() == 0) {
            return new ArrayList<Tag>();
        }

        ensureConfig(context);

        // Offline, the cached home is returned instead of failing.
        if (!HttpClient.isConnected(context)) {
            return Cache.getHome(context, tags, nbNews, counters);
        }

        // Requests from a Service context go to the background service base, and everything else
        // to the news service.
        StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetHome");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        if (tags != null) {
            addTags(url, "Tags", tags, true, false);
            addFilter(url, "Filter", getFilter(context));
        }
        addParam(url, "NbItems", nbNews);
        // Sent as 1 or 0 depending on whether article counters are wanted.
        addParam(url, "NbArticles", counters ? 1 : 0);
        addParam(url, "Source", source);

        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            // Get existing list and put topIdx
            return updateTags(context, tags, readTags(context, in));
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * pSize, when given, receives the total count reported by the server, which may exceed the
     * truncated list.
     */
    private static ArrayList<News> readFlow(Context context, InputStream in, int[] pSize, int size) throws Exception {
        return fixFlow(context, Parser.parseFlow(in, pSize), size);
    }

    /**
     * Each item is fixed in place, then items are removed from the end until at most size remain.
     * Example: 25 parsed with size 20 keeps the first 20.
     */
    private static ArrayList<News> fixFlow(Context context, ArrayList<News> flow, int size) {
        for (News news : flow) {
            fixNews(context, news);
        }
        while (flow.size() > size) {
            flow.remove(flow.size() - 1);
        }
        return flow;
    }

    /**
     * newsId 0 takes the first parsed item. When nothing matches, null is returned.
     */
    private static News readNews(Context context, InputStream in, int newsId) throws Exception {
        News news = null;
        ArrayList<News> flow = Parser.parseFlow(in, null);
        for (News n : flow) {
            if (n.id == newsId || newsId == 0) {
                news = fixNews(context, n);
                break;
            }
        }
        return news;
    }

    private static News fixNews(Context context, News news) {
        // Replace images
        int i = 0;
        for (Media media : news.medias) {
            String url = "media://" + i++;
            news.desc = news.desc.replace(media.url, url);
        }
        // The section tag is converted to its client id and name like any other tag.
        if (news.section != null) {
            fixTag(context, news.section);
        }
        return news;
    }

    /**
     * Forwards with no Source parameter.
     */
    public static ArrayList<News> getFlow(Context context, Tag tag, int sort, int startId, int size, boolean edito) throws Exception {
        return getFlow(context, tag, sort, startId, size, edito, null);
    }

    /**
     * -1015 is served by getDigest. A pseudo id mapped to 0 is treated as disabled: the count is
     * set to 0 and an empty list returned without a request.
     */
    public static ArrayList<News> getFlow(Context context, Tag tag, int sort, int startId, int size, boolean edito, String source) throws Exception {
        if (tag.id == -1015) {
            return getDigest(context, tag, size, source);
        }

        ensureConfig(context);

        if (getTagId(tag.id) == 0) {
            tag.count = 0;
            return new ArrayList<News>();
        }

        if (!HttpClient.isConnected(context)) {
            return Cache.getFlow(context, tag, sort, startId, size, edito);
        }

        // Video tags set the 0x100 bit on the magnitude while keeping the sign: sort 1 becomes
        // 257, and sort -3 becomes -(3|0x100) = -259.
        if (tag.isVideos()) {
            sort = sort < 0 ? -((-sort) | 0x100) : sort | 0x100;
        }
        // -1016 is forced to sort 3, which also attaches the reading profile below.
        if (tag.id == -1016) {
            sort = 3;
        }

        StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetArticles");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addTags(url, "Tags", getTags(context, tag), false, tag.isAggregate());
        addFilter(url, "Filter", getFilter(context));
        // Negative sort values select a mood, 0x100 flags video only
        if (sort < 0) {
            // Example: -259 sends SortBy 2, Mood 259 & ~0x100 = 3 and VideoOnly 1.
            addParam(url, "SortBy", 2);
            addParam(url, "Mood", (-sort) & ~0x100);
            addParam(url, "VideoOnly", ((-sort) & 0x100) != 0 ? 1 : 0);
        }
        else {
            addParam(url, "SortBy", sort & ~0x100);
            addParam(url, "VideoOnly", (sort & 0x100) != 0 ? 1 : 0);
        }
        Properties params = null;
        // Only sort 3 sends a POST body, carrying the profile. Otherwise params stays null when
        // passed to doPost.
        if (sort == 3) {
            params = new Properties();
            addProfile(params, "ReadingProfile", TagNav.getProfile(context), TagNav.getNbRead(context));
        }
        addParam(url, "BottomArticleId", startId);
        addParam(url, "PageSize", size);
        addParam(url, "Edito", edito ? 1 : 0);
        // Both -1014 and -1009 request the OneFeed variant.
        addParam(url, "OneFeed", tag.id == -1014 || tag.id == -1009 ? 1 : 0);
        // Premium status is sent only when an activity can report it.
        if (context instanceof BaseActivity) {
            addParam(url, "Premium", ((BaseActivity) context).isPremium() ? 1 : 0);
        }
        addParam(url, "Source", source);

        HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            int[] pSize = new int[1];
            ArrayList<News> flow = readFlow(context, in, pSize, size);
            // The count is the server's total, not the size of the truncated list.
            tag.count = pSize[0];
            // Saved so that later offline calls can serve this flow from Cache.
            Cache.saveFlow(context, tag, flow);
            return flow;
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Digest of all aggregable favorites. The reading profile is attached only when TagNav is
     * enabled and trained, and the count is the size of the returned list after truncation.
     */
    private static ArrayList<News> getDigest(Context context, Tag tag, int size, String source) throws Exception {
        if (tag.id != -1015) {
            throw new IllegalArgumentException();
        }

        ensureConfig(context);

        if (!HttpClient.isConnected(context)) {
            // Offline, the cached flow for the digest tag is returned with default sort and start.
            return Cache.getFlow(context, tag, 0, 0, size, false);
        }

        StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetDigest");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addTags(url, "Tags", getFavorites(context, false), false, true);
        addFilter(url, "Filter", getFilter(context));
        Properties params = null;
        if (TagNav.isEnabled(context) && TagNav.isTrained(context)) {
            params = new Properties();
            addProfile(params, "ReadingProfile", TagNav.getProfile(context), TagNav.getNbRead(context));
        }
        addParam(url, "Source", source);

        HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            ArrayList<News> flow = readFlow(context, in, null, size);
            tag.count = flow.size();
            Cache.saveFlow(context, tag, flow);
            return flow;
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * A zero tag or article id returns null with no request. Online results are cached even when
     * readNews found no matching item.
     */
    public static News getNews(Context context, Tag tag, int newsId, String source) throws Exception {
        if (tag.id == 0 || newsId == 0) {
            return null;
        }

        ensureConfig(context);

        if (!HttpClient.isConnected(context)) {
            return Cache.getNews(context, tag, newsId);
        }

        StringBuffer url = getUrl(context instanceof Service ? BACKGROUND_SERVICE_URL : NEWS_SERVICE_URL, "/Flow/GetArticles");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        // Sent as a plain string so the single id goes through the string form of addParam.
        addParam(url, "Tags", "" + getTagId(tag.id));
        addParam(url, "ArticleId", newsId);
        addParam(url, "Edito", 1);
        addParam(url, "Source", source);

        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            News news = readNews(context, in, newsId);
            Cache.saveNews(context, tag, news);
            return news;
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Parses an XML flow held in a string, encoded as UTF-8. newsId 0 makes readNews return the
     * first item.
     */
    public static News parseNews(Context context, String data) throws Exception {
        InputStream in = new ByteArrayInputStream(data.getBytes("UTF-8"));
        return readNews(context, in, 0);
    }

    /**
     * Every parsed tag goes through fixTag before being returned.
     */
    private static ArrayList<Tag> readTags(Context context, InputStream in) throws Exception {
        return fixTags(context, Parser.parseTags(in, null));
    }

    private static ArrayList<Tag> fixTags(Context context, ArrayList<Tag> tags) {
        for (Tag tag : tags) {
            fixTag(context, tag);
        }
        return tags;
    }

    /**
     * Caps a tag's embedded flow at 100 items. When the server id maps back to a pseudo id, the
     * tag takes that id and the default name Tag.makeTag gives it.
     */
    private static Tag fixTag(Context context, Tag tag) {
        // Limit news count
        if (tag.flow.size() > 0) {
            fixFlow(context, tag.flow, 100);
        }

        // Generate default tag name
        int tagId = API.getClientTagId(tag.id);
        if (tag.id != tagId) {
            tag.id = tagId;
            tag.name = Tag.makeTag(context, tagId, null, 0, null).name;
        }

        return tag;
    }

    /**
     * Tag id 0 returns an empty list. This call has no offline fallback, so network errors
     * propagate.
     */
    public static ArrayList<Tag> getTags(Context context, Tag tag, int size) throws Exception {
        if (tag.id == 0) {
            return new ArrayList<Tag>();
        }

        ensureConfig(context);

        StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetTags");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addTags(url, "Tags", getTags(context, tag), false, tag.isAggregate());
        addFilter(url, "Filter", getFilter(context));
        addParam(url, "PageIndex", 0);
        addParam(url, "PageSize", size);

        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            return readTags(context, in);
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * The loop reads every entry, but only the first two comments are kept. The JSON fields read
     * are id, from.name, from.id, created_time and message.
     */
    private static ArrayList<Comment> parseComments(JSONArray data) throws Exception {
        ArrayList<Comment> comments = new ArrayList<Comment>();
        for (int i = 0, l = data.length(); i < l; i++) {
            JSONObject comment = data.getJSONObject(i);
            if (comments.size() < 2) {
                comments.add(Comment.makeComment(comment.getString("id"), comment.getJSONObject("from").getString("name"), FbUtils.getProfileIconUrl(comment.getJSONObject("from").getString("id")), parseDate(comment.getString("created_time")), comment.getString("message")));
            }
        }
        return comments;
    }

    /**
     * The pattern's Z accepts offsets written like +0000. A new formatter is created per call, and
     * an unparseable string throws ParseException.
     */
    private static long parseDate(String date) throws ParseException {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").parse(date).getTime();
    }

    /**
     * Makes one FbClient request for all articles at once, passing their share links as a
     * comma-separated "ids" list. The response, delivered to the listener, fills each news item's
     * comment count and first two comments.
     */
    public static void getComments(final BaseActivity context, final ArrayList<News> flow, final Runnable callback) {
        StringBuffer ids = new StringBuffer();
        for (News news : flow) {
            if (ids.length() != 0) {
                ids.append(',');
            }
            ids.append(news.shareLink);
        }

        Bundle params = new Bundle();
        params.putString("ids", ids.toString());
        params.putString("fields", "og_object{comments},share");

        FbClient client = new FbClient(getString("facebook"), getString("facebook_secret"));
        client.request(context, "/", params, "GET", null, new FbClient.RequestListener() {

            // Items are updated in flow order. The callback runs only if every item parsed; the
            // first failure stops the loop, leaving earlier items updated, and is logged through
            // onError.
            @Override
            public void onComplete(JSONObject response) {
                try {
                    for (News news : flow) {
                        // Throws when the response lacks an entry for a link, which sends the
                        // whole batch to onError.
                        int nbComments = response.getJSONObject(news.shareLink).getJSONObject("share").getInt("comment_count");
                        if (nbComments > 0) {
                            news.comments = parseComments(response.getJSONObject(news.shareLink).getJSONObject("og_object").getJSONObject("comments").getJSONArray("data"));
                            news.nbComments = nbComments;
                        }
                        else {
                            news.comments = new ArrayList<Comment>();
                            news.nbComments = 0;
                        }
                    }
                    if (callback != null) {
                        callback.run();
                    }
                } catch (Throwable e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Throwable e) {
                Log.e(e);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    /**
     * Copies name, region and embedded flow from matching results into the caller's own tag
     * objects, in place. Unmatched tags are left unchanged.
     */
    private static void updateTags(ArrayList<Tag> tags, ArrayList<Tag> results) {
        for (Tag tag : tags) {
            int idx = results.indexOf(tag);
            if (idx != -1) {
                Tag result = results.get(idx);
                tag.name = result.name;
                tag.regionId = result.regionId;
                tag.flow = result.flow;
            }
        }
    }

    /**
     * An empty list makes no request. Otherwise the names returned by the server are written
     * straight into the given tags.
     */
    public static void getTagNames(Context context, ArrayList<Tag> tags) throws Exception {
        if (tags.size() != 0) {
            ensureConfig(context);

            StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetTagsNames");
            addParam(url, "Version", getApiVersion());
            addParam(url, "PackageId", PACKAGE_ID);
            addParam(url, "RegionId", REGION_ID);
            addTags(url, "Tags", tags, false, false);

            HttpConnection cnx = HttpClient.doGet(context, url.toString());
            ensureContentType(cnx, "text/xml");
            setCurrentTimeMillis(cnx.getDate());
            try {
                InputStream in = cnx.getInputStream();
                ArrayList<Tag> results = readTags(context, in);
                updateTags(tags, results);
            }
            finally {
                cnx.disconnect();
            }
        }
    }

    /**
     * Each category's tag list goes through fixTags.
     */
    private static ArrayMap<String, ArrayList<Tag>> readCatalog(Context context, InputStream in) throws Exception {
        return fixCatalog(context, Parser.parseCatalog(in));
    }

    private static ArrayMap<String, ArrayList<Tag>> fixCatalog(Context context, ArrayMap<String, ArrayList<Tag>> catalog) {
        for (ArrayList<Tag> tags : catalog.values()) {
            fixTags(context, tags);
        }
        return catalog;
    }

    /**
     * The Source value is fixed for this call. MCC and MNC are omitted when the device reports
     * none.
     */
    public static ArrayList<Tag> getTopTags(Context context, int type) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Search/GetTopTags");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "TopType", type);
        addParam(url, "MCC", getSimOperatorMcc(context));
        addParam(url, "MNC", getSimOperatorMnc(context));
        addParam(url, "Source", "win8");

        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            return readTags(context, in);
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Uses the same top-tags endpoint with TopType 5 and returns tags grouped by category name.
     * regionId 0 means the current region. Filter is 1 whenever regionId differs from
     * getRegionId(), so with regionId 0 and current region 12 it sends RegionId 12 and Filter 1.
     */
    public static ArrayMap<String, ArrayList<Tag>> getCatalog(Context context, int regionId) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Search/GetTopTags");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", regionId != 0 ? "" + regionId : REGION_ID);
        addParam(url, "TopType", 5);
        addParam(url, "Filter", regionId != getRegionId() ? 1 : 0);
        addParam(url, "MCC", getSimOperatorMcc(context));
        addParam(url, "MNC", getSimOperatorMnc(context));
        addParam(url, "Source", "win8");

        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            return readCatalog(context, in);
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Search text longer than 512 characters is cut to its first 512. TypeSearch is sent only for
     * RSS searches, and regionId 0 falls back to the current region.
     */
    public static ArrayList<Tag> searchTags(Context context, String text, int size, int regionId, boolean preview, boolean rss) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Search/GetTags");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", regionId != 0 ? "" + regionId : REGION_ID);
        addParam(url, "TextSearch", text.length() > 512 ? text.substring(0, 512) : text); // Truncate search if too long
        addParam(url, "PageIndex", 0);
        addParam(url, "PageSize", size);
        addParam(url, "TypeSearch", rss ? "rss" : null);
        addParam(url, "MCC", getSimOperatorMcc(context));
        addParam(url, "MNC", getSimOperatorMnc(context));
        addParam(url, "Source", "win8");

        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            return readTags(context, in);
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Runs in the background. It does nothing until a session has produced a USER_ID; the check
     * happens when the task runs, not when it is created.
     */
    public static void addTag(final Context context, final Tag tag) {
        new SimpleAsyncTask() {

            @Override
            protected void doInBackground() throws Exception {
                if (USER_ID != null) {
                    addOrRemoveTag(context, "/Flow/SaveTag", tag);
                }
            }
        }.execute();
    }

    /**
     * Same pattern as addTag, using the remove endpoint.
     */
    public static void removeTag(final Context context, final Tag tag) {
        new SimpleAsyncTask() {

            @Override
            protected void doInBackground() throws Exception {
                if (USER_ID != null) {
                    addOrRemoveTag(context, "/Flow/RemoveTag", tag);
                }
            }
        }.execute();
    }

    /**
     * Besides the changed tag, it sends the full favorites list including fake tags, so the server
     * can sync the whole set. Offset is the raw time-zone offset in minutes (3,600,000 ms gives
     * 60). The response body is not read.
     */
    private static void addOrRemoveTag(Context context, String path, Tag tag) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(USER_SERVICE_URL, path);
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "TagId", "" + getTagId(tag.id));
        addParam(url, "AccountId", AccountManager.getAccountId(context));
        addParam(url, "Sync", 1);
        addTags(url, "Tags", getFavorites(context, true), false, false);
        addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);

        HttpClient.doGet(context, url.toString()).disconnect();
    }

    /**
     * Background task, skipped while there is no USER_ID.
     */
    public static void updateFilter(final Context context, final ArrayList<Provider> filter) {
        new SimpleAsyncTask() {

            @Override
            protected void doInBackground() throws Exception {
                if (USER_ID != null) {
                    doUpdateFilter(context, filter);
                }
            }
        }.execute();
    }

    /**
     * Sends the whole filter as the providers flagged for filtering. The response is discarded
     * after disconnecting.
     */
    private static void doUpdateFilter(Context context, ArrayList<Provider> filter) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(USER_SERVICE_URL, "/Flow/UpdateProviders");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "AccountId", AccountManager.getAccountId(context));
        addParam(url, "Sync", 1);
        addFilter(url, "Filter", filter);
        addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);

        HttpClient.doGet(context, url.toString()).disconnect();
    }


    /**
     * Background task, skipped while there is no USER_ID.
     */
    public static void rateNews(final Context context, final News news, final int rate) {
        new SimpleAsyncTask() {

            @Override
            protected void doInBackground() throws Exception {
                if (USER_ID != null) {
                    rateOrUnrateNews(context, news, rate);
                }
            }
        }.execute();
    }

    /**
     * Sends the negated rate to the same endpoint that rateNews uses.
     */
    public static void unrateNews(final Context context, final News news, final int rate) {
        new SimpleAsyncTask() {

            @Override
            protected void doInBackground() throws Exception {
                if (USER_ID != null) {
                    rateOrUnrateNews(context, news, -rate);
                }
            }
        }.execute();
    }

    /**
     * Goes to the news service, not the user service, and the response is not read.
     */
    private static void rateOrUnrateNews(Context context, News news, int rate) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/SetArticleRate");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "ArticleId", news.id);
        addParam(url, "Mood", "" + rate); // Negative rate unrates
        addParam(url, "AccountId", AccountManager.getAccountId(context));
        addParam(url, "Sync", 1);

        HttpClient.doGet(context, url.toString()).disconnect();
    }

    /**
     * Returns a copy, so callers may modify it without touching REGIONS.
     */
    public static ArrayList<Region> getRegions(Context context) throws Exception {
        ensureConfig(context);
        ArrayList<Region> regions = new ArrayList<Region>();
        regions.addAll(REGIONS);
        return regions;
    }

    /**
     * Linear search; null when the region is unknown.
     */
    public static Region getRegion(int regionId) {
        for (Region region : REGIONS) {
            if (region.id == regionId) {
                return region;
            }
        }
        return null;
    }

    /**
     * Cached parse of REGION_LOCALE, reused while that string is unchanged.
     */
    private static Locale m_locale = null;

    /**
     * Falls back to the device locale before a session has supplied one. Otherwise the locale is
     * parsed again whenever REGION_LOCALE differs from the cached Locale's string form, which
     * includes the first call, when the cache prints as "null".
     */
    public static Locale getLocale() {
        if (REGION_LOCALE == null) {
            return Locale.getDefault();
        }
        // Parse locale only if required
        if (!REGION_LOCALE.equals("" + m_locale)) {
            m_locale = LocaleUtils.parseLocale(REGION_LOCALE);
        }
        return m_locale;
    }

    /**
     * The current region uses the session locale; other regions use their own locale, or the
     * device default when the region is unknown.
     */
    public static Locale getLocale(int regionId) {
        Locale locale;
        if (regionId == getRegionId()) {
            locale = getLocale();
        }
        else {
            Region region = getRegion(regionId);
            locale = region != null ? region.locale : Locale.getDefault();
        }
        return locale;
    }

    /**
     * The article's locale wins when the tag's language does not start with the article's.
     * Example: a tag in a "fr" region with "en" news returns the news locale.
     */
    public static Locale getLocale(Tag tag, News news) {
        Locale locale = getLocale(tag.regionId);
        if (news.locale != null) {
            String tagLanguage = locale.getLanguage();
            String newsLanguage = news.locale.getLanguage();
            if (!tagLanguage.startsWith(newsLanguage)) {
                locale = news.locale;
            }
        }
        return locale;
    }

    /**
     * Works on a copy so the shared LINKS entries keep their placeholders. Title and description
     * get the raw tag name, while the URL gets it percent-encoded plus the user id.
     */
    private static Link formatLink(Context context, Link link, Tag tag) {
        Link _link = new Link();
        _link.id = link.id;
        _link.type = link.type;
        _link.title = replace(link.title, "SEARCH_TERM", tag.name);
        _link.desc = link.desc != null ? replace(link.desc, "SEARCH_TERM", tag.name) : null;
        _link.url = replace(replace(link.url, "SEARCH_TERM", Uri.encode(tag.name)), "USER_ID", USER_ID);
        return _link;
    }

    /**
     * Placeholders are written as ##KEY##, and every occurrence is replaced.
     */
    private static String replace(String s, String key, String value) {
        return s.replace("##" + key + "##", value);
    }

    /**
     * With no tag, the shared LINKS list itself is returned, unformatted. With a tag, a new list
     * of formatted copies is built.
     */
    public static ArrayList<Link> getLinks(Context context, Tag tag) {
        ArrayList<Link> links;
        if (tag == null) {
            links = LINKS;
        }
        else {
            links = new ArrayList<Link>();
            for (Link link : LINKS) {
                links.add(formatLink(context, link, tag));
            }
        }
        return links;
    }

    public static ArrayList<Advert> getAdverts(Context context, String type) {
        return getAdverts(context, type, null);
    }

    public static ArrayList<Advert> getAdverts(Context context, String type, Tag tag) {
        return filterAdverts(context, ADVERTS, type, tag);
    }

    public static ArrayList<Advert> filterAdverts(final Context context, ArrayList<Advert> adverts, String type) {
        return filterAdverts(context, adverts, type, null);
    }

    /**
     * Test adverts from AdvertTest, when there are any, replace the real list entirely. Otherwise
     * adverts match the type case-insensitively, and when a tag is given they must either target
     * no tag (tagId 0) or target that tag's server id.
     */
    public static ArrayList<Advert> filterAdverts(final Context context, ArrayList<Advert> adverts, String type, Tag tag) {
        ArrayList<Advert> results = AdvertTest.getTestAdverts(context, type);
        if (results.size() <= 0) {
            for (Advert advert : adverts) {
                if (type.equalsIgnoreCase(advert.type)) {
                    if (tag == null || advert.tagId == 0 || getTagId(tag.id) == advert.tagId) {
                        results.add(advert);
                    }
                }
            }
        }
        return results;
    }

    /**
     * Matches the event's own tag or any of its section tags. The comparison uses tag.id directly,
     * without getTagId translation.
     */
    public static Event getEvent(Tag tag) {
        for (Event event : EVENTS) {
            if (event.tagId == tag.id) {
                return event;
            }
            for (Section section : event.sections) {
                if (section.tagId == tag.id) {
                    return event;
                }
            }
        }
        return null;
    }

    /**
     * A tag from another known region shows that region's icon. Otherwise the icon of an event on
     * the same tag is used, or null.
     */
    public static String getTagFlagIconUrl(Tag tag) {
        if (tag.regionId != getRegionId()) {
            Region region = getRegion(tag.regionId);
            if (region != null) {
                return region.iconUrl;
            }
        }
        for (Event event : EVENTS) {
            if (event.tagId == tag.id) {
                return event.iconUrl;
            }
        }
        return null;
    }

    /**
     * Tags from other known regions get a suffix: the region code when it has two letters,
     * otherwise the region's language upper-cased. Example: "Sport" becomes "Sport (FR)".
     */
    public static String getTagInternationalName(Tag tag) {
        if (tag.regionId != getRegionId()) {
            Region region = getRegion(tag.regionId);
            if (region != null) {
                String code = region.code;
                if (code.length() != 2) {
                    code = region.locale.getLanguage().toUpperCase();
                }
                return tag.name + " (" + code + ")";
            }
        }
        return tag.name;
    }

    /**
     * Server labels from EDITOS take precedence. Type 0 yields null, known types use string
     * resources, unknown ones yield "EDITO_TYPE_7"-style text, and every non-null result is
     * upper-cased.
     */
    public static String getEditoLabel(Context context, int editoType) {
        String label = EDITOS.get(editoType);
        if (label == null) {
            switch (editoType) {
                case 0:
                    label = null;
                    break;
                case 2:
                    label = context.getString(R.string.edito_manual_selection);
                    break;
                case 3:
                    label = context.getString(R.string.edito_breaking_news);
                    break;
                case 4:
                    label = context.getString(R.string.edito_most_mooded);
                    break;
                case 5:
                    label = context.getString(R.string.edito_top_story);
                    break;
                case 6:
                    label = context.getString(R.string.edito_best_photo);
                    break;
                case 8:
                    label = context.getString(R.string.edito_survey);
                    break;
                case 9:
                    label = context.getString(R.string.edito_sponsored);
                    break;
                default:
                    label = "EDITO_TYPE_" + editoType;
                    break;
            }
        }
        return label != null ? label.toUpperCase() : null;
    }

    /**
     * Adds or removes one gallery id and persists the full list under the lock shared with the
     * loaders.
     */
    public static void setGalleryTagId(Context context, int tagId, boolean enabled) {
        synchronized (API.class) {
            SharedPreferences.Editor editor = getSharedPreferences(context, "config").edit();
            GALLERIES = enabled ? IntArray.add(GALLERIES, tagId) : IntArray.remove(GALLERIES, tagId);
            editor.putString("GalleryTagIds", API.toString(GALLERIES));
            editor.apply();
        }
    }

    /**
     * Returns the live array, not a copy.
     */
    public static int[] getGalleryTagIds() {
        return GALLERIES;
    }

    /**
     * Fetches once per configuration, since the loaders reset PROVIDERS to empty. Being
     * synchronized, concurrent callers wait for a single fetch. An empty response leaves the list
     * empty, so the next call fetches again.
     */
    private static synchronized ArrayList<Provider> getProviders(Context context) throws Exception {
        ensureConfig(context);

        if (PROVIDERS.size() <= 0) {
            StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Flow/GetProviders2");
            addParam(url, "Version", getApiVersion());
            addParam(url, "PackageId", PACKAGE_ID);
            addParam(url, "RegionId", REGION_ID);

            HttpConnection cnx = HttpClient.doGet(context, url.toString());
            ensureContentType(cnx, "text/xml");
            setCurrentTimeMillis(cnx.getDate());
            try {
                PROVIDERS = Parser.parseProviders(cnx.getInputStream(), false);
            } finally {
                cnx.disconnect();
            }
        }

        return PROVIDERS;
    }

    /**
     * With categories false, returns a new list without category entries; otherwise returns the
     * cached list itself.
     */
    public static ArrayList<Provider> getProviders(Context context, boolean categories) throws Exception {
        ArrayList<Provider> providers = getProviders(context);
        if (!categories) {
            ArrayList<Provider> _providers = new ArrayList<Provider>();
            for (Provider provider : providers) {
                if (!provider.isCategory()) {
                    _providers.add(provider);
                }
            }
            providers = _providers;
        }
        return providers;
    }

    /**
     * Built from resources and rebuilt when the default locale changes, which LOCALE records.
     */
    private static ArrayList<Mood> MOODS = null;

    private static Locale LOCALE = null;

    /**
     * Mood rates are 1-based positions in the resource arrays. The ids and icons arrays are
     * indexed by position for each name, and every icon must be a BitmapDrawable.
     */
    public static ArrayList<Mood> getMoods(Context context) {
        // Use moods from resources to support localization
        if (!Locale.getDefault().equals(LOCALE)) {
            MOODS = null;
            LOCALE = Locale.getDefault();
        }

        if (MOODS == null) {
            MOODS = new ArrayList<Mood>();
            final String[] IDS = context.getResources().getStringArray(R.array.mood_ids);
            final String[] NAMES = context.getResources().getStringArray(R.array.mood_names);
            final TypedArray ICONS = context.getResources().obtainTypedArray(R.array.mood_icons);
            for (int i = 0; i < NAMES.length; i++) {
                Mood mood = new Mood();
                mood.id = IDS[i];
                mood.rate = i + 1;
                mood.name = NAMES[i];
                mood.icon = ((BitmapDrawable) ICONS.getDrawable(i)).getBitmap();
                MOODS.add(mood);
            }
            // Recycling the TypedArray after reading all icons releases it back to the resources.
            ICONS.recycle();
        }

        return MOODS;
    }

    private static Mood DEFAULT_MOOD = null;

    /**
     * A positive rate selects moods[rate-1], so rate 3 gives the third mood. Zero or a negative
     * rate gives a lazily built default mood with rate 0.
     */
    public static Mood getMood(Context context, int rate) {
        if (rate > 0) {
            return getMoods(context).get(rate - 1);
        }
        else {
            if (DEFAULT_MOOD == null) {
                Drawable ICON = context.getResources().getDrawable(R.drawable.mood0);
                Mood mood = new Mood();
                mood.id = "default";
                mood.rate = 0;
                mood.name = "Default";
                mood.icon = ((BitmapDrawable) ICON).getBitmap();
                DEFAULT_MOOD = mood;
            }
            return DEFAULT_MOOD;
        }
    }

    /**
     * Last nbRead value received by getData. setData sends one more than it as Views.
     */
    private static int DATA_VERSION = 0;

    /**
     * connect is passed through to Parser.parseAccount; the parsed account's tag ids are then
     * converted to client ids.
     */
    private static Account readAccount(Context context, InputStream in, boolean connect) throws Exception {
        return fixTags(context, Parser.parseAccount(in, connect));
    }

    /**
     * Converts the account's tag array in place from server ids to client pseudo ids. A null
     * account or tag array is returned unchanged.
     */
    private static Account fixTags(Context context, Account account) {
        if (account != null && account.tags != null) {
            for (int i = 0; i < account.tags.length; i++) {
                account.tags[i] = getClientTagId(account.tags[i]);
            }
        }
        return account;
    }

    /**
     * ConnectionType 0 creates the account. The password and reading profile travel in the request
     * body, everything else in the URL. The returned account takes provider, uid, password and
     * icon from the input account.
     */
    public static Account createAccount(Context context, Account account) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/Connect");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "ConnectionType", 0); // 0 = Create
        addParam(url, "OAuthProvider", account.provider);
        addParam(url, "OAuthUID", account.uid);
        addParam(url, "FirstName", account.firstName);
        addParam(url, "LastName", account.lastName);
        addParam(url, "Email", account.email);
        addParam(url, "EmailOptin", account.newsletter ? 1 : 0);
        addParam(url, "DailyDigest", account.digest ? 1 : 0);
        addParam(url, "Sync", 1);
        addTags(url, "Tags", getFavorites(context, true), false, false);
        addFilter(url, "Filter", getFilter(context));
        addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);
        Properties params = new Properties();
        addParam(params, "Password", account.password);
        addProfile(params, "ReadingProfile", TagNav.getProfile(context), TagNav.getNbRead(context));
        addParam(url, "Views", TagNav.getNbRead(context));
        addParam(url, "Moods", TagNav.getNbRate(context));
        addParam(url, "Shares", TagNav.getNbShare(context));

        HttpConnection cnx = HttpClient.doRequest(context, null, url.toString(), params);
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            Account _account = readAccount(context, in, true);
            _account.provider = account.provider;
            _account.uid = account.uid;
            _account.password = account.password;
            _account.icon = account.icon;
            return _account;
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * ConnectionType 1 authenticates an existing account. With no password the body is null, so
     * HttpClient.doRequest gets no parameters.
     */
    public static Account connectAccount(Context context, String provider, String uid, String email, String password, String icon) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/Connect");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "ConnectionType", 1); // 1 = Authentication
        addParam(url, "OAuthProvider", provider);
        addParam(url, "OAuthUID", uid);
        addParam(url, "Email", email);
        Properties params = new Properties();
        addParam(params, "Password", password);
        addParam(url, "Sync", 1);
        addTags(url, "Tags", getFavorites(context, true), false, false);
        addFilter(url, "Filter", getFilter(context));
        addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);

        HttpConnection cnx = HttpClient.doRequest(context, null, url.toString(), params.isEmpty() ? null : params);
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            Account account = readAccount(context, in, true);
            account.provider = provider;
            account.uid = uid;
            account.password = password;
            account.icon = icon;
            return account;
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Same endpoint as doUpdateProfile, but sending account fields. The parsed reply is discarded,
     * so server errors surface only through exceptions.
     */
    public static void updateAccount(Context context, Account account) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "AccountId", account.id);
        addParam(url, "FirstName", account.firstName);
        addParam(url, "LastName", account.lastName);
        addParam(url, "Email", account.email);
        Properties params = new Properties();
        addParam(params, "Password", account.password);
        addParam(url, "EmailOptin", account.newsletter ? 1 : 0);
        addParam(url, "DailyDigest", account.digest ? 1 : 0);
        addParam(url, "Sync", 1);
        addTags(url, "Tags", getFavorites(context, true), false, false);
        addFilter(url, "Filter", getFilter(context));
        addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);

        HttpConnection cnx = HttpClient.doRequest(context, null, url.toString(), params.isEmpty() ? null : params);
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            readAccount(context, in, false);
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Fetches the account status and carries over the local provider, uid, password and icon,
     * which the parsed result does not receive from this call.
     */
    public static Account syncAccount(Context context, Account account) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/GetStatus");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "AccountId", account.id);
        addParam(url, "Sync", 1);
        addParam(url, "Offset", TimeZone.getDefault().getRawOffset() / 60000);

        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            Account _account = readAccount(context, in, false);
            _account.provider = account.provider;
            _account.uid = account.uid;
            _account.password = account.password;
            _account.icon = account.icon;
            return _account;
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * The response is not read; only a connection failure is reported.
     */
    public static void disconnectAccount(Context context, Account account) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/Disconnect");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "AccountId", account.id);

        HttpClient.doGet(context, url.toString()).disconnect();
    }

    /**
     * The response is not read.
     */
    public static void resetPassword(Context context, String email) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/ForgotPassword");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "Email", email);

        HttpClient.doGet(context, url.toString()).disconnect();
    }

    /**
     * Background task, skipped while there is no USER_ID.
     */
    public static void updateProfile(final Context context) {
        new SimpleAsyncTask() {

            @Override
            protected void doInBackground() throws Exception {
                if (USER_ID != null) {
                    doUpdateProfile(context);
                }
            }
        }.execute();
    }

    /**
     * Posts the current reading profile and read count through the account update endpoint.
     */
    private static void doUpdateProfile(Context context) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "AccountId", AccountManager.getAccountId(context));
        addParam(url, "Sync", 1);
        Properties params = new Properties();
        addProfile(params, "ReadingProfile", TagNav.getProfile(context), TagNav.getNbRead(context));
        addParam(url, "Views", TagNav.getNbRead(context));

        HttpConnection cnx = HttpClient.doPost(context, url.toString(), params);
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            readAccount(context, in, false);
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Activities are joined with newlines into one body field. Epoch uses the raw device clock,
     * not currentTimeMillis().
     */
    public static void setActivities(Context context, ArrayList<String> activities) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(TRACKING_SERVICE_URL, "/Tracking/SetActivities");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "AccountId", AccountManager.getAccountId(context));
        addParam(url, "Epoch", "" + System.currentTimeMillis());
        StringBuffer buf = new StringBuffer();
        for (String s : activities) {
            buf.append(s).append("\n");
        }
        Properties params = new Properties();
        params.setProperty("Activities", buf.toString());

        HttpClient.doPost(context, url.toString(), params).disconnect();
    }

    /**
     * Uploads raw profile bytes as Base64. Views carries DATA_VERSION + 1, so getData should have
     * run first to set the version base.
     */
    public static void setData(Context context, byte[] data) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/UpdateAccount");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "AccountId", AccountManager.getAccountId(context));
        Properties params = new Properties();
        addData(params, "ReadingProfile", data);
        addParam(url, "Views", DATA_VERSION + 1);

        HttpConnection cnx = HttpClient.doRequest(context, null, url.toString(), params);
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            Parser.parseAccount(in, false);
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Reads the stored profile bytes and remembers the account's nbRead as DATA_VERSION for the
     * next setData.
     */
    public static byte[] getData(Context context) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(CONNECT_SERVICE_URL, "/Account/GetStatus");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        addParam(url, "AccountId", AccountManager.getAccountId(context));

        HttpConnection cnx = HttpClient.doRequest(context, null, url.toString(), null);
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            Account account = Parser.parseAccount(cnx.getInputStream(), false);
            DATA_VERSION = account.nbRead;
            return account.profileData;
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Share types 8, 10 and 16 are sent as type 5. A null news sends -1, which drops ArticleId.
     */
    public static Properties getTemplate(Context context, int type, News news) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(NEWS_SERVICE_URL, "/Share/GetTemplate");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "ShareType", (type == 8 || type == 10 || type == 16) ? 5 : type);
        addParam(url, "ArticleId", news != null ? news.id : -1);
        addParam(url, "AccountId", AccountManager.getAccountId(context));
        addParam(url, "Sync", 1);

        HttpConnection cnx = HttpClient.doGet(context, url.toString());
        ensureContentType(cnx, "text/xml");
        setCurrentTimeMillis(cnx.getDate());
        try {
            InputStream in = cnx.getInputStream();
            return Parser.parseTemplate(in);
        } finally {
            cnx.disconnect();
        }
    }

    /**
     * Uses the article's own provider icon URL when present, otherwise its provider or advertiser
     * id.
     */
    public static String getProviderIconUrl(Context context, News news, int size) {
        return getProviderIconUrl(context, news.provIcon, news.provId, news.advertId, size);
    }

    /**
     * Forwards with no explicit URL and no advertiser.
     */
    public static String getProviderIconUrl(Context context, int provId, int size) {
        return getProviderIconUrl(context, null, provId, 0, size);
    }

    /**
     * Configuration errors are ignored here, so the URL may be built before IMAGE_SERVICE_URL is
     * known. The size in dp becomes pixels rounded half up: 32 dp at density 2.0 gives 64.
     */
    private static String getProviderIconUrl(Context context, String url, int provId, int advertId, int size) {
        try {
            ensureConfig(context);
        }
        catch (Exception e) {
            // Don't care
        }

        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int px = (int) (size * metrics.density + 0.5f);
        String imageUrl;
        if (url != null) {
            // Flags 14 (2|4|8) request crop mode "c", format "p" and no sample-size reduction.
            imageUrl = getImageUrl(context, url, px, px, 14);
        }
        else {
            StringBuffer _url = getUrl(IMAGE_SERVICE_URL, "/icon.img");
            // An advertiser id takes precedence over the provider id.
            if (advertId != 0) {
                addParam(_url, "t", "advertiser");
                addParam(_url, "id", advertId);
            }
            else {
                addParam(_url, "t", "provider");
                addParam(_url, "id", provId);
            }
            addParam(_url, "w", px);
            addParam(_url, "h", px);
            imageUrl = _url.toString();
        }
        return imageUrl;
    }

    public static Bitmap getProviderIcon(Context context, News news, int size) {
        return getProviderIcon(context, news.provIcon, news.provId, news.advertId, size);
    }

    public static Bitmap getProviderIcon(Context context, int provId, int size) {
        return getProviderIcon(context, null, provId, 0, size);
    }

    /**
     * Passes -1,-1 so that getImage does not rewrite the already-built URL.
     */
    private static Bitmap getProviderIcon(Context context, String url, int provId, int advertId, int size) {
        return getImage(context, getProviderIconUrl(context, url, provId, advertId, size), -1, -1, 0);
    }

    /**
     * Wraps a remote image URL in the image service with size, format and crop options. Null
     * returns null, and non-http URLs (local or placeholder ones) come back unchanged.
     */
    public static String getImageUrl(Context context, String url, int width, int height, int flags) {
        try {
            ensureConfig(context);
        }
        catch (Exception e) {
            // Don't care
        }

        if (url == null) {
            return null;
        }

        if (!url.startsWith("http")) {
            return url;
        }

        // Scale down by the sample size unless flag 8 is set
        if ((flags & 8) == 0) {
            // The "sample_size" preference of 0 means "ask BitmapFactory". Values above 1 divide
            // both sides: 400×300 with 2 gives 200×150.
            int sampleSize = Integer.parseInt(Preferences.getSharedPreferences(context).getString("sample_size", "0"));
            if (sampleSize == 0) {
                sampleSize = BitmapFactory.getSampleSize(context);
            }
            if (sampleSize > 1) {
                width /= sampleSize;
                height /= sampleSize;
            }
        }

        // An https source is rewritten to http before being passed as the u parameter.
        if (url.startsWith("https://")) {
            url = "http://" + url.substring(8);
        }

        StringBuffer _url = getUrl(IMAGE_SERVICE_URL, "/i.img");
        addParam(_url, "u", url);
        // With flag 0x10, URLs ending ".ani.gif" get no size, format or crop parameters. Format is
        // "p" with flag 4, else "j"; crop is "c" with flag 2, "f" with flag 1, else "a".
        if ((flags & 0x10) == 0 || !url.endsWith(".ani.gif")) {
            addParam(_url, "w", width);
            addParam(_url, "h", height);
            addParam(_url, "f", (flags & 4) != 0 ? "p" : "j");
            addParam(_url, "a", (flags & 2) != 0 ? "c" : (flags & 1) != 0 ? "f" : "a");
        }
        // Flag 0x20 adds an alternate URL for the same image, built recursively at the offline
        // preferred size with flags 0.
        if ((flags & 0x20) != 0) {
            int size = Offline.getPreferredImageSize(context);
            addParam(_url, "alt", getImageUrl(context, url, size, size, 0));
        }

        return _url.toString();
    }

    /**
     * When both sizes are -1 the URL is used as given. Otherwise it is first rewritten by
     * getImageUrl.
     */
    public static Bitmap getImage(Context context, String url, int width, int height, int flags) {
        if (width != -1 || height != -1) {
            url = getImageUrl(context, url, width, height, flags);
        }
        return BitmapFactory.decodeUrl(context, url, true);
    }

    /**
     * The auth code is sent in the request body, not in the URL.
     */
    public static void setAuthCode(Context context, String authCode) throws Exception {
        ensureConfig(context);

        StringBuffer url = getUrl(USER_SERVICE_URL, "/Config/SetAuthCode");
        addParam(url, "Version", getApiVersion());
        addParam(url, "PackageId", PACKAGE_ID);
        addParam(url, "RegionId", REGION_ID);
        addParam(url, "UserId", USER_ID);
        Properties params = new Properties();
        params.setProperty("AuthCode", authCode);

        HttpClient.doRequest(context, null, url.toString(), params).disconnect();
    }

    /**
     * The "invalid_token" setting counts as valid only when it is exactly 0.
     */
    public static boolean isRefreshTokenValid(Context context) {
        return API.getInt("invalid_token") == 0;
    }
}
