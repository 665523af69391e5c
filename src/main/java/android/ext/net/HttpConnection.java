package android.ext.net;

import android.ext.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * A successful (200) connection handed out by HttpClient, after its redirects. disconnect() logs
 * how long the request took from the start of its last hop.
 */
public final class HttpConnection extends HttpURLConnection {
	private final HttpURLConnection m_cnx;
	private final long m_t0;

	HttpConnection(HttpURLConnection cnx, String uri, long t0) throws IOException {
		super(new URL(uri));
		m_cnx = cnx;
		m_t0 = t0;
		connected = true;
	}

	@Override
	public void connect() throws IOException {
		m_cnx.connect();
	}

	@Override
	public boolean usingProxy() {
		return m_cnx.usingProxy();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return m_cnx.getInputStream();
	}

	@Override
	public String getContentType() {
		return m_cnx.getContentType();
	}

	@Override
	public long getDate() {
		return m_cnx.getDate();
	}

	@Override
	public void disconnect() {
		m_cnx.disconnect();
		Log.d("Closed " + url + " after " + (System.currentTimeMillis() - m_t0) + " ms");
	}
}
