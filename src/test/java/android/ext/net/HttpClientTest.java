/*
 * Runs HttpClient against a JDK HttpServer on the loopback interface. A new server is created
 * before each test and stopped after it. Its single handler counts requests and answers /data with
 * 200 and an XML body naming the request method. It answers /moved with a 302 pointing to /data,
 * and any other path with 404 and no body. The tests check content and redirect following, that a
 * non-200 status becomes an HttpError, and that a disabled client throws NetworkError without the
 * server counting any request.
 */
package android.ext.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
	private HttpServer server;
	private String base;
	private int requests;

	@Before
	public void start() throws IOException {
		// Port 0 makes the OS pick a free port, so the real port must be read back after start;
		// backlog 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				// Counted on every exchange so disabledClientSendsNothing can prove the server was
				// never reached.
				requests++;
				String path = ex.getRequestURI().getPath();
				// Echoing the method lets the redirect test tell which method finally reached
				// /data.
				byte[] body = ("<ok method=\"" + ex.getRequestMethod() + "\"/>").getBytes("UTF-8");
				// The Location value is relative, so the client has to resolve it against the
				// request URL to reach /data.
				if (path.equals("/moved"))
					ex.getResponseHeaders().set("Location", "/data");
				else
					ex.getResponseHeaders().set("Content-Type", "text/xml");
				// Only /data succeeds; the redirect target is therefore the only path that ever
				// yields a body.
				int code = path.equals("/data") ? 200 : path.equals("/moved") ? 302 : 404;
				// A length of -1 tells the JDK server that no body follows, so only a 200 sends
				// body.length bytes.
				ex.sendResponseHeaders(code, code == 200 ? body.length : -1);
				if (code == 200) {
					OutputStream out = ex.getResponseBody();
					out.write(body);
				}
				ex.close();
			}
		});
		server.start();
		// Built from the bound address because the port is only known once the server is running.
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		// A delay of 0 stops the server without waiting for open exchanges to finish.
		server.stop(0);
	}

	/**
	 * Reads the whole response as UTF-8; disconnect sits in finally so the connection is released
	 * even when reading throws.
	 */
	private static String read(HttpConnection cnx) throws IOException {
		try {
			InputStream in = cnx.getInputStream();
			return new String(in.readAllBytes(), "UTF-8");
		} finally {
			cnx.disconnect();
		}
	}

	@Test
	public void getsContentAndFollowsRelativeRedirects() throws IOException {
		HttpConnection cnx = HttpClient.doGet(null, base + "/data");
		assertEquals("text/xml", cnx.getContentType());
		assertEquals("<ok method=\"GET\"/>", read(cnx));
		Properties form = new Properties();
		form.setProperty("a", "1");
		// The POST to /moved gets a 302 and is followed to /data, where the echoed body shows the
		// method is still POST.
		assertEquals("<ok method=\"POST\"/>", read(HttpClient.doPost(null, base + "/moved", form)));
	}

	@Test
	public void statusOtherThan200IsAnHttpError() {
		try {
			HttpClient.doGet(null, base + "/missing");
			fail();
		} catch (IOException e) {
			assertEquals(HttpError.class, e.getClass());
			// The 404 status code and its reason phrase both end up in the message.
			assertEquals("HTTP error 404: Not Found", e.getMessage());
		}
	}

	@Test
	public void disabledClientSendsNothing() {
		Context context = RuntimeEnvironment.getApplication();
		// With the client switched off for this context, the request must fail before any bytes
		// are sent.
		HttpClient.setEnabled(context, false);
		try {
			HttpClient.doGet(context, base + "/data");
			fail();
		} catch (IOException e) {
			assertEquals(NetworkError.class, e.getClass());
		}
		// Zero handled exchanges shows the refusal happened on the client side.
		assertEquals(0, requests);
	}
}
