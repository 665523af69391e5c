package android.ext.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.Config;
import android.ext.util.Log;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

/**
 * HTTP client.
 */
public final class HttpClient {

    /**
     * Cached once for the process; m_active is only refreshed by the connectivity receiver.
     */
    private static ConnectivityManager m_manager = null;
    private static NetworkInfo m_active = null;


    /** Ensure HTTP is enabled in the preferences. */
    private static void ensurePermission(Context context) throws IOException {
        if (!isEnabled(context)) {
            // Index 2 selects the "network_denied" label.
            throw new NetworkError(2);
        }
    }

    /**
     * Enable/disable HTTP client.
     *
     * @param context the application context.
     */
    public static void setEnabled(Context context, boolean enabled) {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context).edit();
        // isEnabled defaults this key to false, so HTTP stays off until enabled here.
        editor.putBoolean("http", enabled);
        editor.apply();
    }

    /**
     * Check wether http is enabled or not.
     *
     * @param context the application context.
     */
    public static boolean isEnabled(Context context) {
        return Preferences.getSharedPreferences(context).getBoolean("http", false);
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        if (m_manager == null && context != null) {
            // The application context is used because the manager and receiver are kept in statics
            // for the life of the process; the receiver is registered once and never unregistered.
            context = context.getApplicationContext();
            m_manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            m_active = m_manager.getActiveNetworkInfo();
            // Keep the cached active network up to date
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    m_active = m_manager.getActiveNetworkInfo();
                }
            }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return m_manager;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo active = m_active;
        // On the UI thread, once the manager exists, the value cached by the broadcast is used
        // instead of querying the manager; other threads always query.
        if (m_manager == null || !Config.isOnUiThread()) {
            active = getConnectivityManager(context).getActiveNetworkInfo();
        }
        return active;
    }

    /**
     * Get network type.
     *
     * @param context application context.
     * @param defValue default value to use if no active network.
     */
    public static String getNetworkType(Context context, String defValue) {
        NetworkInfo active = getActiveNetworkInfo(context);
        if (active != null) {
            if (active.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Mobile networks report their subtype name rather than the generic type name.
                defValue = active.getSubtypeName();
            }
            else {
                defValue = active.getTypeName();
            }
        }
        return defValue;
    }

    /**
     * Check wether network is connected or not.
     *
     * @param context application context.
     */
    public static boolean isConnected(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        return active != null && active.isConnected();
    }

    /**
     * Check wether network is connecting or not.
     *
     * @param context application context.
     */
    public static boolean isConnecting(Context context) {
        boolean connecting = false;
        // Only checked while the active network is not connected; any network in CONNECTING state
        // counts.
        if (!isConnected(context)) {
            NetworkInfo[] networks = getConnectivityManager(context).getAllNetworkInfo();
            for (NetworkInfo info : networks) {
                NetworkInfo.State state = info.getState();
                if (state == NetworkInfo.State.CONNECTING) {
                    connecting = true;
                }
            }
        }
        return connecting;
    }

    /**
     * Check wether active network is 3G or not.
     *
     * @param context application context.
     */
    public static boolean is3G(Context context) {
        NetworkInfo active = getActiveNetworkInfo(context);
        return active != null && active.isConnected() && active.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Polls once a second for about 10 seconds, then fails with index 1
     * ("network_connection_timeout"). It returns as soon as nothing is connecting, even if nothing
     * is connected.
     */
    private static void ensureConnection(Context context) throws IOException {
        long t0 = System.currentTimeMillis();
        while (isConnecting(context)) {
            if (System.currentTimeMillis() - t0 > 10000) {
                throw new NetworkError(1);
            }
            Log.w("Network is connecting, retry...");
            try {
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
        }
    }

    /**
     * Perform a GET request.
     *
     * @param context the application context.
     * @param pstrURI the URI.
     */
    public static HttpConnection doGet(Context context, String pstrURI) throws IOException {
        Log.d("Performing GET " + pstrURI);
        return doRequest(context, null, pstrURI, null);
    }

    /**
     * Perform a POST request.
     *
     * @param context the application context.
     * @param pstrURI the URI.
     * @param form the form data or <code>null</code> to perform a GET request.
     */
    public static HttpConnection doPost(Context context, String pstrURI, Properties form) throws IOException {
        Log.d("Performing " + (form != null ? "POST" : "GET") + " " + pstrURI);
        return doRequest(context, null, pstrURI, form);
    }

    /**
     * Perform a request.
     *
     * @param pobjProp request properties.
     * @param pstrURI the URI.
     * @param pobjForm the form data or <code>null</code> to perform a GET request.
     */
    public static HttpConnection doRequest(Context context, Properties pobjProp, String pstrURI, Properties pobjForm) throws IOException {
        // A null context skips the preference check and cache install; waiting for a connection
        // needs the connectivity manager.
        if (context != null) {
            ensurePermission(context);
        }
        if (getConnectivityManager(context) != null) {
            ensureConnection(context);
        }
        if (context != null) {
            HttpCache.install(context);
        }
        try {
            HttpConnection cnx = doRequest(pobjProp, pstrURI, pobjForm, 0);
            if (cnx == null) {
                throw new NetworkError(5);
            }
            return cnx;
        }
        catch (HttpError err) {
            // HttpError is an IOException, so it is rethrown here to keep it out of the
            // network-state mapping below.
            throw err;
        }
        catch (IOException err) {
            // Index 3 selects "network_disconnected".
            if (getConnectivityManager(context) != null && !isConnected(context)) {
                throw new NetworkError(3);
            }
            String host = Uri.parse(pstrURI).getHost();
            // A failure against a loopback, link-local or wildcard address is reported as HTTP
            // 450.
            if (host != null && HttpUtils.isLocalHost(host)) {
                throw new HttpError(pstrURI, 450, "Host " + host + " is black listed");
            }
            throw err;
        }
    }

    /**
     * Perform the real request.
     *
     * @param pobjProp request properties.
     * @param pstrURI the URI.
     * @param pobjForm the form data or <code>null</code> to perform a GET request.
     * @param iRedirect request redirect count.
     */
    private static HttpConnection doRequest(Properties pobjProp, String pstrURI, Properties pobjForm, int iRedirect) throws IOException {
        HttpURLConnection httpCnx = (HttpURLConnection) new URL(pstrURI).openConnection();
        try {
            // Start time of this hop only; each redirect takes its own.
            long t0 = System.currentTimeMillis();

            // Set connection properties
            httpCnx.setConnectTimeout(10000);
            httpCnx.setReadTimeout(30000);
            // Redirects are followed by hand so they can be counted and relative locations
            // rebuilt.
            httpCnx.setInstanceFollowRedirects(false);
            httpCnx.setUseCaches(true);
            if (pobjProp != null) {
                Enumeration<Object> keys = pobjProp.keys();
                while (keys.hasMoreElements()) {
                    String strKey = (String) keys.nextElement();
                    String strValue = pobjProp.getProperty(strKey);
                    httpCnx.setRequestProperty(strKey, strValue);
                }
            }
            // Write form data
            if (pobjForm != null) {
                httpCnx.setRequestProperty("content-type", "application/x-www-form-urlencoded;charset=UTF-8");
                httpCnx.setDoOutput(true);
                // An empty form still opens and closes the output stream, so the request goes out
                // as a POST with an empty body.
                if (pobjForm.size() > 0) {
                    OutputStream out = httpCnx.getOutputStream();
                    out.write(HttpUtils.getForm(pobjForm).getBytes("UTF-8"));
                    out.flush();
                    out.close();
                }
                else {
                    httpCnx.getOutputStream().close();
                }
            }

            // Handle redirects
            int iCode = -1;
            try {
                // getResponseCode returns -1 for a response that is not valid HTTP; that and an
                // IndexOutOfBoundsException both end as a 400 error.
                iCode = httpCnx.getResponseCode();
            }
            catch (IndexOutOfBoundsException err) {
            }
            if (iCode == -1) {
                throw new HttpError(pstrURI, HttpURLConnection.HTTP_BAD_REQUEST, "Bad request");
            }
            // A 3xx without a location header falls through to the failure branch below.
            if (iCode / 100 == 3) {
                String strLocation = httpCnx.getHeaderField("location");
                if (strLocation != null) {
                    pstrURI = strLocation;
                    // Five redirects are followed; the sixth throws index 6
                    // ("too_many_redirects").
                    if (++iRedirect > 5) {
                        throw new NetworkError(6);
                    }
                    URL url = httpCnx.getURL();
                    if (pstrURI.startsWith("/")) {
                        pstrURI = url.getProtocol() + "://" + url.getAuthority() + pstrURI;
                    }
                    URL target = new URL(pstrURI);
                    if (!target.getHost().equalsIgnoreCase(url.getHost())
                            || ("https".equalsIgnoreCase(url.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol()))) {
                        pobjProp = null;
                        pobjForm = null;
                    }
                    httpCnx.disconnect();
                    // On the same host the same properties and form are resent, so a POST stays a
                    // POST; another host or a move from HTTPS to HTTP gets neither.
                    return doRequest(pobjProp, pstrURI, pobjForm, iRedirect);
                }
            }

            // Request failed
            if (iCode != HttpURLConnection.HTTP_OK) {
                String strMessage = httpCnx.getResponseMessage();
                throw new HttpError(pstrURI, iCode, strMessage);
            }

            // Request succeeded
            return new HttpConnection(httpCnx, pstrURI, t0);
        }
        catch (IOException err) {
            // Also runs for HttpError thrown above; on success the open connection is handed to
            // HttpConnection.
            httpCnx.disconnect();
            throw err;
        }
    }

}
