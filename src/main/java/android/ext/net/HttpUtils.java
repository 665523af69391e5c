package android.ext.net;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

/**
 * HTTP utilities.
 */
public final class HttpUtils {

    /**
     * Check wether host is a local host or not.
     *
     * @param host the host to test.
     */
    public static boolean isLocalHost(String host) {
        boolean b = false;
        try {
            // Names may be resolved through DNS; any failure, including an unresolvable name,
            // gives false.
            InetAddress addr = InetAddress.getByName(host);
            b = addr.isAnyLocalAddress() || addr.isLinkLocalAddress() || addr.isLoopbackAddress();
        }
        catch (Exception err) {
        }
        return b;
    }

    /**
     * Check wether host is blacklisted or not.
     *
     * @param host the host to test.
     */
    public static boolean isBlackListed(String host) {
        try {
            FileInputStream in = new FileInputStream("/etc/hosts");
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(in, "iso-8859-1"));
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    // Plain substring test on every line, comments included, so a host contained
                    // in a longer name also matches. An unreadable file gives false.
                    if (line.contains(host)) {
                        return true;
                    }
                }
            }
            finally {
                in.close();
            }
        }
        catch (Exception err) {
        }
        return false;
    }

    /**
     * Test wether URL matches host.
     *
     * @param url the URL to test.
     * @param host the host pattern to test.
     */
    public static boolean match(String url, String host) {
        boolean matches = false;
        String urlHost = Uri.parse(url).getHost();
        if (urlHost != null) {
            // The host pattern must not be empty. A leading "*" makes a suffix match:
            // "*.example.com" matches "a.example.com" but not "example.com".
            if (host.charAt(0) == '*') {
                host = host.substring(1);
                // Keeps the suffix substring from getting a negative start index.
                if (urlHost.length() < host.length()) {
                    return false;
                }
                urlHost = urlHost.substring(urlHost.length() - host.length());
            }
            matches = urlHost.equalsIgnoreCase(host);
        }
        return matches;
    }

    /**
     * Add a query parameter to the specified url.
     *
     * @param url the orginal URL.
     * @param parameter the query parameter to add.
     * @param value the value to add.
     */
    public static String addQueryParameter(String url, String parameter, String value) {
        String query = Uri.encode(parameter) + "=" + Uri.encode(value);
        return url.endsWith("?") || url.endsWith("&") ? url + query : url + (url.indexOf('?') != -1 ? '&' : '?') + query;
    }

    /**
     * Retrieve the query parameter matching the specified name from the specified url.
     *
     * @param url the URL.
     * @param parameter the parameter to get.
     * @param defaultValue the default value to use if not found.
     */
    public static String getQueryParameter(String url, String parameter, String defaultValue) {
        String value = Uri.parse(url).getQueryParameter(parameter);
        return value != null ? value : defaultValue;
    }

    /**
     * Retrieve numeric query parameter matching the specified name from the specified url.
     *
     * @param url the URL.
     * @param parameter the parameter to get.
     * @param defaultValue the default value to use if not found.
     */
    public static int getQueryParameter(String url, String parameter, int defaultValue) {
        try {
            String value = Uri.parse(url).getQueryParameter(parameter);
            if (value != null) {
                // A non-numeric value leaves the default in place.
                defaultValue = Integer.parseInt(value);
            }
        }
        catch (NumberFormatException err) {
        }
        return defaultValue;
    }

    /**
     * Remove the query parameter matching the specified name from the specified url.
     *
     * @param url the orginal URL.
     * @param parameter the query parameter to remove.
     */
    public static String removeQueryParameter(String url, String parameter) {
        // Only the first match is removed, preferring one right after "?". From "u?a=1&b=2",
        // removing a gives "u?b=2" and removing b gives "u?a=1".
        int p = url.indexOf("?" + Uri.encode(parameter) + "=");
        if (p == -1) {
            p = url.indexOf("&" + Uri.encode(parameter) + "=");
        }
        if (p != -1) {
            int q = url.indexOf("&", p + 1);
            if (q == -1) {
                url = url.substring(0, p);
            }
            else {
                // Keeps the separator before the removed pair and drops the one after it.
                url = url.substring(0, p + 1) + url.substring(q + 1);
            }
        }
        return url;
    }

    /**
     * Convert form data to HTTP string.
     *
     * @param form the form data.
     */
    public static String getForm(Properties form) {
        StringBuffer buf = new StringBuffer();
        Enumeration<Object> keys = form.keys();
        while (keys.hasMoreElements()) {
            // Keys and values must be Strings; pairs come in Hashtable order, not insertion order.
            String key = (String) keys.nextElement();
            String value = form.getProperty(key);
            if (buf.length() > 0) {
                buf.append('&');
            }
            buf.append(URLEncoder.encode(key)).append('=').append(URLEncoder.encode(value));
        }
        return buf.toString();
    }

    /**
     * Get the raw content (html, txt, ...) from this response.
     *
     * @param in the stream to be read
     * @param contentType the stream content type
     * @throws IOException if an I/O error occurs.
     */
    public static String getContent(InputStream in, String contentType) throws IOException {
        String charset = "iso-8859-1";
        if (contentType != null) {
            int p = contentType.indexOf("charset=");
            if (p != -1) {
                // Takes everything after "charset=", so "text/html; charset=UTF-8" gives "UTF-8";
                // otherwise iso-8859-1 is used.
                charset = contentType.substring(p + 8);
            }
        }
        StringBuffer content = new StringBuffer();
        BufferedReader br = new BufferedReader(new InputStreamReader(in, charset));
        for (String line = br.readLine(); line != null; line = br.readLine()) {
            // Line endings become "\n", and the last line also gets one.
            content.append(line + "\n");
        }
        return content.toString();
    }

}
