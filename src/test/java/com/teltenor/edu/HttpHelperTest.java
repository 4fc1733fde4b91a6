/*
 * Checks HttpHelper against the school server and against a local echo server. A post's reply
 * comes back as its lines, each ended by "\n". The session cookie from the first post is copied
 * into the WebView's CookieManager and kept by the next post, and clearing removes it. Form fields
 * are sent URL-encoded as UTF-8.
 */
package com.teltenor.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.sun.net.httpserver.HttpServer;
import com.teltenor.edu.util.HttpHelper;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/** Job 17: server calls that share one session with the WebView. */
public class HttpHelperTest extends AppTestBase {

	@Test
	public void postsKeepOneSessionThatTheWebViewShares() throws Exception {
		startServer();
		Files.write(new File(site.getRoot(), "notice.txt").toPath(), "第一行\r\nsecond".getBytes("UTF-8"));
		Context context = RuntimeEnvironment.getApplication();
		String url = string(R.string.server_url) + "/notice.txt";
		HttpHelper http = HttpHelper.getInstance();

		// Before any post the helper has no session, so syncing leaves the WebView's cookie
		// manager empty for this URL.
		http.syncCookie(context, url);
		assertNull(CookieManager.getInstance().getCookie(url));

		// "第一行\r\nsecond" comes back as "第一行\nsecond\n": lines are read without their endings and
		// each is followed by "\n".
		assertEquals("第一行\nsecond\n", http.postHTTP(url,
				Arrays.asList(new BasicNameValuePair("roleId", "r7")), context));
		http.syncCookie(context, url);
		String session = CookieManager.getInstance().getCookie(url);
		// The cookie itself is the failure message, so a wrong value shows up in the report.
		assertTrue(session, session.startsWith("JSESSIONID="));

		// A post without parameters keeps the same session: after syncing, the cookie string is
		// unchanged.
		assertEquals("第一行\nsecond\n", http.postHTTP(url, context));
		http.syncCookie(context, url);
		assertEquals(session, CookieManager.getInstance().getCookie(url));

		http.clearCookie();
		assertNull(CookieManager.getInstance().getCookie(url));
		// Syncing after clearing copies nothing back, so the helper no longer holds the old
		// session either.
		http.syncCookie(context, url);
		assertNull(CookieManager.getInstance().getCookie(url));
	}

	@Test
	public void postedParametersKeepChineseText() throws Exception {
		// Port 0 on loopback lets the system pick a free port.
		HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		echo.createContext("/", exchange -> {
			// Replies with the exact request body, so the result shows what postHTTP sent.
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		try {
			// "张老师" must arrive as its percent-encoded UTF-8 bytes; the trailing "\n" comes from
			// the line-by-line read.
			assertEquals("roleName=" + URLEncoder.encode("张老师", "UTF-8") + "\n",
					HttpHelper.getInstance().postHTTP("http://localhost:" + echo.getAddress().getPort() + "/",
							Arrays.asList(new BasicNameValuePair("roleName", "张老师")),
							RuntimeEnvironment.getApplication()));
		} finally {
			echo.stop(0);
		}
	}
}
