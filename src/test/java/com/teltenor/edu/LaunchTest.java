/*
 * Finds the launcher activity from the manifest instead of naming it, opens it with the launcher's
 * own intent and checks the login page it loads. It does not extend AppTestBase, so no server runs
 * and the activity stack is not emptied.
 */
package com.teltenor.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Job 1, and the app's start: the launcher activity of the manifest, opened as a launcher would. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	@Test
	public void launcherOpensLoginPage() throws Exception {
		// setPackage limits the query to this app's activities.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.teltenor.edu");
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launch, 0);
		// Exactly one launcher entry must exist, so the app has one start screen.
		assertEquals(1, found.size());
		Class<? extends Activity> launcher = Class.forName(found.get(0).activityInfo.name)
				.asSubclass(Activity.class);
		// Full lifecycle, so the page load done at creation has happened before the URL is read.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		WebView webView = (WebView) activity.findViewById(R.id.webView);
		String page = shadowOf(webView).getLastLoadedUrl();
		// Prints which activity started and on which page, for the test output.
		System.out.println("started " + launcher.getName() + " on " + page);
		String server = activity.getString(R.string.server_url);
		assertEquals(server + activity.getString(R.string.login_url), page);
		// The load must carry a Referer equal to the server root, and the page must get the APPJS
		// bridge.
		assertEquals(server, shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
		assertNotNull(shadowOf(webView).getJavascriptInterface("APPJS"));
	}
}
