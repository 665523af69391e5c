package android.ext.net;

import android.ext.util.LocaleUtils;
import android.ext.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.Properties;

/**
 * Network error.
 */
public class NetworkError extends IOException {

    /**
     * Order matters: the error number passed to the constructors indexes this array, so only 0 to
     * 7 are valid.
     */
    private static final String[] KEYS = {
        "network_connection_error",
        "network_connection_timeout",
        "network_denied",
        "network_disconnected",
        "network_dns_error",
        "http_connection_error",
        "too_many_redirects",
        "invalid_server_response" };
    private static final Properties LABELS = new Properties();

    static {
        try {
            // Loaded once per class load; if the file is missing or unreadable, the failure is
            // only logged and messages fall back to the bare keys.
            InputStream in = NetworkError.class.getResourceAsStream("/assets/errors.labels");
            if (in == null) {
                throw new FileNotFoundException();
            }
            try {
                LABELS.load(new InputStreamReader(in, "UTF-8"));
            }
            finally {
                in.close();
            }
        }
        catch (IOException err) {
            Log.e("Could not load error labels");
        }
    }

    /**
     * Constructs a new NetworkError for the specified error number with the specified cause.
     *
     * @param error the error number
     * @param cause the cause
     */
    public NetworkError(int error, Throwable cause) {
        super(getLocalizedMessage(error), cause);
    }

    /**
     * Constructs a new NetworkError for the specified error number.
     *
     * @param error the error number
     */
    public NetworkError(int error) {
        super(getLocalizedMessage(error));
    }

    /**
     * Get the localized message for the specified error number.
     *
     * @param error the error number.
     */
    public static String getLocalizedMessage(int error) {
        // Tries the locale-specific key first, then the plain key, and finally returns the key
        // itself.
        String key = KEYS[error] + "_" + LocaleUtils.toString(Locale.getDefault());
        String value = LABELS.getProperty(key);
        if (value == null) {
            key = KEYS[error];
            value = LABELS.getProperty(key);
        }
        if (value == null) {
            value = KEYS[error];
        }
        return value;
    }

}
