package android.ext.net;

import java.io.IOException;

/**
 * HTTP error.
 */
public class HttpError extends IOException {

    private String m_url;
    private int m_errorCode;
    private String m_errorMessage;


    /**
     * Constructs HTTP error.
     *
     * @param url failed URL.
     * @param errorCode HTTP error code.
     * @param errorMessage HTTP error message.
     */
    public HttpError(String url, int errorCode, String errorMessage) {
        // For example "HTTP error 404: Not Found".
        super("HTTP error " + errorCode + ": " + errorMessage);

        m_url = url;
        m_errorCode = errorCode;
        m_errorMessage = errorMessage;
    }

}
