/*
 * Shared base for the Robolectric tests. Each test gets a fresh temporary folder that the school
 * server serves once startServer runs, an emptied activity stack before it and a stopped server
 * after it. The helpers open activities through their full lifecycle, call the page bridge by
 * method name and read the WebView's last URL. They also run queued main-looper work, so results
 * posted from other threads become visible to assertions.
 */
package com.teltenor.edu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.teltenor.edu.activity.MyActivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.SchoolServer;

/** What the tests share: the APPJS bridge as a page calls it, the pages opened, the server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The folder is created anew for each test; files written into its root are what the server
	 * started by startServer returns.
	 */
	@Rule
	public TemporaryFolder site = new TemporaryFolder();
	protected SchoolServer server;

	@Before
	public void emptyActivityStack() throws Exception {
		// MyActivityManager is a singleton holding a private list; emptying it by reflection means
		// tests that finish every activity only touch their own.
		Field stack = MyActivityManager.class.getDeclaredField("activityStack");
		stack.setAccessible(true);
		((List<?>) stack.get(MyActivityManager.getInstance())).clear();
	}

	@After
	public void stopServer() {
		// Only tests that called startServer, or built a server themselves, have one to stop.
		if (server != null) {
			server.stop();
		}
	}

	/** The school server's stand-in on the port of server_url, serving the folder site. */
	protected void startServer() throws Exception {
		// The port comes from server_url, so the server listens where the app's page and upload
		// URLs point.
		String url = string(R.string.server_url);
		server = new SchoolServer(Uri.parse(url).getPort(), site.getRoot(),
				string(R.string.upload_photo_url), string(R.string.img_save_path));
		server.start();
	}

	protected static String string(int resId) {
		return RuntimeEnvironment.getApplication().getString(resId);
	}

	protected static String href(int resId) {
		return string(R.string.server_url) + string(resId);
	}

	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		// setup() runs create, start, post-create, resume and visible, so the page load done at
		// creation has already happened.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Calls the APPJS bridge the activity handed its WebView, as a page would. */
	protected static void js(Activity activity, String name, Object... args) throws Exception {
		Object bridge = shadowOf(webView(activity)).getJavascriptInterface("APPJS");
		// getMethods lists public methods, inherited ones included; the first name match wins and
		// argument counts are not checked.
		for (Method method : bridge.getClass().getMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				method.invoke(bridge, args);
				// Bridge methods may post work to the main looper; idling runs it before the
				// caller asserts.
				idle();
				return;
			}
		}
		throw new NoSuchMethodException(name);
	}

	protected static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView);
	}

	protected static String page(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadedUrl();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for work on another thread that ends on the main looper. */
	protected static void await(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before each sleep; at most 200 rounds of 50 ms, about 10 s,
		// each followed by an idle so posted results are applied.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		// Fails the test when the condition still does not hold after the last round.
		assertTrue(done.getAsBoolean());
	}
}
