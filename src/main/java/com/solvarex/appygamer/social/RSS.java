/*
 * Reads feeds from the Google Reader API for one Google account. login() looks for an auth token
 * first in the static AUTH_TOKEN, then in the "reader" preferences, and otherwise asks
 * AccountManager for one, letting the user pick an account when there are several. A token it gets
 * is stored in both places and reported through LoginListener. getFeeds and getFeedItems go
 * through sendRequest, which needs that token and throws IOException without it, and turn the JSON
 * answers into Feed and FeedItem objects. logout clears the token from both places.
 */
package com.solvarex.appygamer.social;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.ext.net.HttpClient;
import android.ext.net.HttpConnection;
import android.ext.net.HttpUtils;
import android.ext.preference.Preferences;
import android.os.Bundle;

import com.google.reader.Feed;
import com.google.reader.FeedItem;
import com.google.reader.FeedItemMedia;
import com.solvarex.appygamer.R;
import com.solvarex.appygamer.cms.API;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RSS {
	/**
	 * LoginListener interface
	 * 
	 */
    public interface LoginListener {
        public void onSuccess();
        public void onFailure(Exception e);
        public void onCancel();
    }

    private static final String GOOGLE_CLIENT_LOGIN_URL = "https://www.google.com/accounts/ClientLogin";
    private static final String GOOGLE_READER_API_URL = "https://www.google.com/reader/api/0";

    private static final String CLIENT_NAME = "APPY4";

    /**
     * Shared by login, sendRequest and logout; null means the token has not been loaded yet or the
     * user has logged out, and sendRequest then reloads it from the preferences.
     */
    private static String AUTH_TOKEN = null;

    private RSS() {
    }

    /** RSS feeds, their articles and their providers have ids from MIN_ID up. */
    private static final int MIN_ID = 1000000000;

    public static boolean isEnabled(final Context context) {
        // On when the server setting "rss", read through API, is non-zero.
        return API.getInt("rss") != 0;
    }

    public static boolean isTag(final int id) {
        return id >= MIN_ID;
    }

    public static boolean isNews(final int id) {
        return id >= MIN_ID;
    }

    public static boolean isProvider(final int id) {
        return id >= MIN_ID;
    }

    /**
     * Login to Google Reader
     * 
     * @param context Current context
     * @param listener Listen to login result
     */
    public static void login(final Context context, final LoginListener listener) {
        // A stored token is reported as success without any request to the server.
        if (AUTH_TOKEN == null) {
            AUTH_TOKEN = getAuthToken(context);
        }

        if (AUTH_TOKEN != null) {
            notifySuccess(listener);
        } else {
            final AccountManager accountMgr = AccountManager.get(context);
            final Account[] accounts = accountMgr.getAccountsByType("com.google");
            // Having no Google account fails at once; a single account skips the chooser and goes
            // straight to AccountManager.
            if (accounts == null || accounts.length == 0) {
                final Exception e = new Exception("No Google account");
                notifyFailure(listener, e);
            } else {
                if (accounts.length > 1) {
                    showAccountChooser(context, accounts, listener);
                } else {
                    getAuthToken(context, accounts[0], listener);
                }
            }
        }
    }

    /**
     * Logout from Google Reader
     * 
     * @param context Current context
     */
    public static void logout(final Context context) {
        AUTH_TOKEN = null;
        // Passing null to putString removes the key, so the next login finds no stored token.
        setAuthToken(context, null);
    }

    /**
     * Display account chooser
     * 
     * @param context Current context
     * @param accounts List of accounts
     * @param listener Listen to login result
     */
    private static void showAccountChooser(final Context context, final Account[] accounts, final LoginListener listener) {
        // build an array with accounts names
        final String[] NAMES = new String[accounts.length];
        int i = 0;
        for (final Account account : accounts) {
            // Names are filled in account order, so the tapped position indexes accounts directly.
            NAMES[i++] = account.name;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Resources resources = context.getResources();
        builder.setTitle(resources.getString(R.string.google_login_title)).setItems(NAMES, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getAuthToken(context, accounts[which], listener);
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Closing the list without a choice counts as a cancel, not a failure.
                notifyCancel(listener);
            }
        }).create().show();
    }

    /**
     * Get authentication token from Google Reader
     * 
     * @param context Current context
     * @param account Account
     * @param listener Listen to login result
     */
    private static void getAuthToken(final Context context, final Account account, final LoginListener listener) {
        final AccountManager accountMgr = AccountManager.get(context);
        // Asks for a token of type "reader". The cast means context must be an Activity, which
        // AccountManager uses to show its own prompt when needed. With a null handler, the
        // callback runs on the main thread.
        accountMgr.getAuthToken(account, "reader", null, (Activity) context, new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    final Bundle bundle = future.getResult();
                    // The token goes into both the static field and the preferences before the
                    // listener hears of success.
                    AUTH_TOKEN = bundle.getString("authtoken");
                    setAuthToken(context, AUTH_TOKEN);
                    notifySuccess(listener);
                } catch (OperationCanceledException e) {
                    // A cancel inside AccountManager is kept apart from every other error, and
                    // those all become onFailure.
                    notifyCancel(listener);
                } catch (Exception e) {
                    notifyFailure(listener, e);
                }
            }
        }, null);
    }

    /**
     * Set authentication token
     * 
     * @param context Current context
     * @param authToken Authentication token
     */
    private static void setAuthToken(final Context context, final String authToken) {
        final SharedPreferences preferences = Preferences.getSharedPreferences(context, "reader");
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString("authToken", authToken);
        // commit() writes synchronously, so the token is saved before the listener is notified.
        editor.commit();
    }

    /**
     * Get authentication token
     * 
     * @param context Current context
     * @return Authentication token
     */
    private static String getAuthToken(final Context context) {
        final SharedPreferences preferences = Preferences.getSharedPreferences(context, "reader");
        return preferences.getString("authToken", null);
    }

    /**
     * Parse integer
     * 
     * @param s String value
     * @return Integer value
     */
    private static int parseInt(final String s) {
        if (s.length() != 8) {
            throw new IllegalArgumentException("Invalid int value: " + s);
        }
        // The two halves are parsed separately because Integer.parseInt with radix 16 rejects
        // values above 7FFFFFFF. Shifting the high half keeps all 32 bits, so "0001000A" gives
        // 65546 and "FFFFFFFF" wraps to -1. A non-hex digit throws NumberFormatException.
        final String h = s.substring(0, 4);
        final String l = s.substring(4);
        return (Integer.parseInt(h, 16) << 16) | Integer.parseInt(l, 16);
    }

    /**
     * Parse url
     * 
     * @param id Url identifier
     * @return Url
     */
    private static String url(final String id) {
        // Strips the "feed/" prefix from a subscription id, leaving the feed URL; an id without
        // the prefix throws.
        final String k = "feed/";
        if (!id.startsWith(k)) {
            throw new IllegalArgumentException("Invalid id: " + id);
        }
        return id.substring(k.length());
    }

    /**
     * Get subscriptions
     * 
     * @param context Current context
     * @return List of available subscriptions
     * @throws IOException
     * @throws JSONException
     */
    public static Feed[] getFeeds(final Context context) throws IOException, JSONException {
        final String url = GOOGLE_READER_API_URL + "/subscription/list";
        // The list call needs no extra parameters, so params is empty.
        final JSONObject json = sendRequest(context, url, "");
        final JSONArray array = json.getJSONArray("subscriptions");
        final Feed[] subscriptions = new Feed[array.length()];
        for (int i = 0; i < subscriptions.length; i++) {
            final JSONObject entry = array.getJSONObject(i);
            final Feed feed = new Feed();
            // A missing sortid or id throws JSONException and fails the whole list, while a
            // missing title becomes empty.
            feed.id = parseInt(entry.getString("sortid"));
            feed.title = entry.optString("title", "");
            feed.url = url(entry.getString("id"));
            subscriptions[i] = feed;
        }
        return subscriptions;
    }

    /**
     * Parse long
     * 
     * @param s String value
     * @return Long value
     */
    private static long parseLong(final String s) {
        if (s.length() != 16) {
            throw new IllegalArgumentException("Invalid long value: " + s);
        }
        // The same split as parseInt, with sixteen hex digits in two 32-bit halves; a first digit
        // of 8 or more gives a negative long.
        final String h = s.substring(0, 8);
        final String l = s.substring(8);
        return (Long.parseLong(h, 16) << 32) | Long.parseLong(l, 16);
    }

    /**
     * Parse identifier
     * 
     * @param id Identifier
     * @return Identifier
     */
    private static long id(final String id) {
        final String k = "reader/item/";
        // The item number is whatever follows "reader/item/", and it must be exactly sixteen hex
        // digits.
        final int i = id.indexOf(k);
        if (i == -1) {
            throw new IllegalArgumentException("Invalid id: " + id);
        }
        return parseLong(id.substring(i + k.length()));
    }

    /**
     * Get feed items
     * 
     * @param context Current context
     * @param feedUrl Feed url
     * @param count Number of items to read
     * @return List of feed items
     * @throws IOException
     * @throws JSONException
     */
    public static FeedItem[] getFeedItems(final Context context, final String feedUrl, final int count) throws IOException, JSONException {
        final String url = GOOGLE_READER_API_URL + "/stream/contents/feed/" + URLEncoder.encode(feedUrl, "UTF-8");
        // The feed URL is encoded into the path. params begins with "&" because sendRequest
        // appends it after its own query.
        final String params = "&r=d&mediaRss=true&n=" + count;
        final JSONObject json = sendRequest(context, url, params);
        final JSONArray array = json.getJSONArray("items");
        // Items keep the server's order, one slot for each entry in "items".
        final FeedItem[] items = new FeedItem[array.length()];
        for (int i = 0; i < items.length; i++) {
            final JSONObject entry = array.getJSONObject(i);
            final FeedItem item = new FeedItem();
            // body
            item.id = id(entry.getString("id"));
            // Only id and timestampUsec are required; if either is missing the whole call throws,
            // while the other fields fall back.
            item.title = entry.optString("title", "");
            try {
                // A missing summary object gives an empty summary; a missing content object leaves
                // content unset.
                item.summary = entry.getJSONObject("summary").optString("content", "");
            } catch (Exception e) {
                item.summary = "";
            }
            try {
                item.content = entry.getJSONObject("content").optString("content", "");
            } catch (Exception e) {
            }
            // Converts microseconds to milliseconds: 1500000000000000 becomes 1500000000000.
            item.timestamp = entry.getLong("timestampUsec") / 1000L;
            item.author = entry.optString("author", null);
            try {
                // Only the first alternate link is taken; without one, url stays unset.
                item.url = entry.getJSONArray("alternate").getJSONObject(0).optString("href", null);
            } catch (Exception e) {
            }
            // media
            try {
                // Only the first media group is read, and one bad entry drops the whole group
                // because the catch covers the loop.
                final JSONArray mediaGroups = entry.getJSONArray("mediaGroups");
                final JSONObject mediaGroup = mediaGroups.getJSONObject(0);
                final JSONArray mediaArray = mediaGroup.getJSONArray("contents");
                final FeedItemMedia[] medias = new FeedItemMedia[mediaArray.length()];
                for (int j = 0; j < medias.length; j++) {
                    final JSONObject mediaEntry = mediaArray.getJSONObject(j);
                    final FeedItemMedia media = new FeedItemMedia();
                    media.url = mediaEntry.getString("url");
                    media.contentType = mediaEntry.getString("contentType");
                    media.width = mediaEntry.optInt("width", 0);
                    media.height = mediaEntry.optInt("height", 0);
                    medias[j] = media;
                }
                item.medias = medias;
            } catch (Exception e) {
            }
            // enclosures, appended to the media list
            try {
                final JSONArray enclosures = entry.getJSONArray("enclosure");
                FeedItemMedia[] medias = new FeedItemMedia[enclosures.length()];
                for (int j = 0; j < medias.length; j++) {
                    final JSONObject enclosure = enclosures.getJSONObject(j);
                    final FeedItemMedia media = new FeedItemMedia();
                    media.url = enclosure.getString("href");
                    media.contentType = enclosure.getString("type");
                    // Enclosures carry no size, so width and height are 0.
                    media.width = 0;
                    media.height = 0;
                    medias[j] = media;
                }
                // When media groups were read, the enclosures go after them in a new array; if
                // this block throws, item.medias keeps only the media group list.
                if (item.medias != null) {
                    FeedItemMedia[] tmp = new FeedItemMedia[item.medias.length + medias.length];
                    System.arraycopy(item.medias, 0, tmp, 0, item.medias.length);
                    System.arraycopy(medias, 0, tmp, item.medias.length, medias.length);
                    medias = tmp;
                }
                item.medias = medias;
            } catch (Exception e) {
            }
            items[i] = item;
        }
        return items;
    }

    /**
     * Send request to Google Reader
     * 
     * @param context Current context
     * @param url URL
     * @param params Request parameters
     * @return Reponse as a JSON value
     * @throws IOException
     * @throws JSONException
     */
    private static JSONObject sendRequest(final Context context, final String url, final String params) throws IOException, JSONException {
        // Loads the token from the preferences on first use, so requests work after a restart
        // without calling login.
        if (AUTH_TOKEN == null) {
            AUTH_TOKEN = getAuthToken(context);
            if (AUTH_TOKEN == null) {
                throw new IOException("No auth token found");
            }
        }
        // The query starts with output=json, adds the current time as ck so that every URL
        // differs, then the client name, then the caller's params.
        String queryString = url + "?output=json";
        queryString += "&ck=" + System.currentTimeMillis();
        queryString += "&client=" + RSS.CLIENT_NAME;
        queryString += params;
        // headers
        Properties headers = new Properties();
        // The token goes in a GoogleLogin Authorization header, not in the URL.
        headers.setProperty("Authorization", "GoogleLogin auth=" + RSS.AUTH_TOKEN);
        // connection
        HttpConnection cnx = HttpClient.doRequest(context, headers, queryString, null);
        InputStream in = cnx.getInputStream();
        // The stream is closed even when decoding or JSON parsing throws; those exceptions still
        // reach the caller.
        try {
            final String content = HttpUtils.getContent(in, cnx.getContentType());
            return new JSONObject(content);
        } finally {
            in.close();
        }
    }

    /**
     * Notify listener of login success
     * 
     * @param listener Listener
     */
    private static void notifySuccess(final LoginListener listener) {
        // All three notify helpers accept a null listener, so login works without one.
        if (listener != null) {
            listener.onSuccess();
        }
    }

    /**
     * Notify listener of login failure
     * 
     * @param listener Listener
     * @param e Exception
     */
    private static void notifyFailure(final LoginListener listener, final Exception e) {
        if (listener != null) {
            listener.onFailure(e);
        }
    }

    /**
     * Notify listener of login cancel
     * 
     * @param listener Listener
     */
    private static void notifyCancel(final LoginListener listener) {
        if (listener != null) {
            listener.onCancel();
        }
    }

}
