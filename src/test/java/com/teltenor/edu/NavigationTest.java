/*
 * Follows pages opened from the home screen and from each other, and the results handed back. The
 * application's inIndex flag decides what back and backToIndex do, so home() sets it as a login
 * would. Pages are started for a result, and returnFrom delivers the opened page's result code and
 * data by hand, as the system would when it finishes.
 */
package com.teltenor.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.teltenor.edu.activity.MainActivity;
import com.teltenor.edu.activity.PageActivity;
import com.teltenor.edu.framework.BaseApplication;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 14: pages opened from the home page and from each other, and the way back. */
public class NavigationTest extends AppTestBase {

	private static BaseApplication app(Activity activity) {
		return (BaseApplication) activity.getApplication();
	}

	private static MainActivity home() {
		// Only a roleName extra; inIndex is set by hand as after a login.
		MainActivity home = open(MainActivity.class, new Intent().putExtra("roleName", "张老师"));
		app(home).setInIndex(true);
		return home;
	}

	/** Opens the activity that the opener started for a result. */
	private static <T extends Activity> T opened(Class<T> type, Activity opener) {
		// peek leaves the start record in the queue so a later returnFrom can take it.
		return open(type, shadowOf(opener).peekNextStartedActivityForResult().intent);
	}

	/** Opens what the activity started, and hands its result back to the activity. */
	private static void returnFrom(Activity opener, Activity opened) {
		// Takes the oldest recorded start for a result and delivers the opened activity's result
		// code and data to the opener.
		IntentForResult started = shadowOf(opener).getNextStartedActivityForResult();
		shadowOf(opener).receiveResult(started.intent, shadowOf(opened).getResultCode(),
				shadowOf(opened).getResultIntent());
	}

	@Test
	public void redirectOnHomeOpensMainAndRefreshesOnReturn() throws Exception {
		MainActivity home = home();
		// redirectTo on the home page clears inIndex and starts a new MainActivity for a result,
		// carrying roleName along.
		js(home, "redirectTo", "/news.html");
		assertFalse(app(home).isInIndex());
		IntentForResult started = shadowOf(home).peekNextStartedActivityForResult();
		assertEquals(MainActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("张老师", started.intent.getStringExtra("roleName"));
		MainActivity news = open(MainActivity.class, started.intent);
		assertEquals(string(R.string.server_url) + "/news.html", page(news));

		// backToIndex(true) finishes only the inner page; its result makes the home screen set
		// inIndex again and reload its WebView once.
		js(news, "backToIndex", true);
		assertTrue(news.isFinishing());
		assertFalse(home.isFinishing());
		returnFrom(home, news);
		assertTrue(app(home).isInIndex());
		assertEquals(1, shadowOf(webView(home)).getReloadInvocations());
	}

	@Test
	public void returnDeeperThanOneStepIsNotTheHomePage() throws Exception {
		MainActivity home = home();
		js(home, "redirectTo", "/a.html");
		MainActivity first = opened(MainActivity.class, home);
		js(first, "redirectTo", "/b.html");
		MainActivity second = opened(MainActivity.class, first);
		// second finishes without setting a result, so first gets the default code; the step back
		// lands one level below home, so the flag stays false and first does not reload.
		second.finish();
		returnFrom(first, second);
		assertFalse(app(home).isInIndex());
		assertEquals(0, shadowOf(webView(first)).getReloadInvocations());
	}

	@Test
	public void backToIndexOnHomeOnlyTells() throws Exception {
		MainActivity home = home();
		js(home, "backToIndex", true);
		// On the home page backToIndex only shows a toast.
		assertEquals("您已经在首页！", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
	}

	@Test
	public void backKeyOnHomeAsksAndElsewhereLeaves() throws Exception {
		MainActivity home = home();
		// With inIndex true the back key asks first; with it false the activity finishes at once.
		home.onBackPressed();
		assertEquals("确认退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(home.isFinishing());
		app(home).setInIndex(false);
		home.onBackPressed();
		assertTrue(home.isFinishing());
	}

	@Test
	public void openPageCallbackEscapesTheResult() throws Exception {
		MainActivity home = home();
		js(home, "openPage", "/detail.html");
		PageActivity detail = opened(PageActivity.class, home);
		assertEquals(string(R.string.server_url) + "/detail.html", page(detail));
		js(detail, "openPage", "/more.html");
		PageActivity more = opened(PageActivity.class, detail);

		// goBack gets {"a":"say \"it's\""} followed by a newline; in the callback each backslash
		// is doubled, ' becomes \' and the newline becomes backslash-n, while double quotes stay
		// as they are.
		js(more, "goBack", "{\"a\":\"say \\\"it's\\\"\"}\n");
		assertTrue(more.isFinishing());
		returnFrom(detail, more);
		assertEquals("javascript:openPageCallback('{\"a\":\"say \\\\\"it\\'s\\\\\"\"}\\n')", page(detail));

		// Here {"a":"it's\\"} has two backslashes, which appear as four in the script.
		js(detail, "goBack", "{\"a\":\"it's\\\\\"}\n");
		// detail's start record was left in home's queue by opened(), so home receives detail's
		// result.
		returnFrom(home, detail);
		assertEquals("javascript:openPageCallback('{\"a\":\"it\\'s\\\\\\\\\"}\\n')", page(home));
	}

	@Test
	public void sessionTimeoutFinishesAllAndOpensLogin() throws Exception {
		MainActivity home = home();
		js(home, "redirectTo", "/a.html");
		MainActivity inner = opened(MainActivity.class, home);
		// sessionTimeout on an inner page finishes every open activity, home included, and starts
		// the login PageActivity without an HTML_PATH.
		js(inner, "sessionTimeout");
		assertTrue(home.isFinishing());
		assertTrue(inner.isFinishing());
		Intent login = shadowOf(inner).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), login.getComponent().getClassName());
		assertNull(login.getStringExtra(PageActivity.HTML_PATH));
	}

	@Test
	public void redirectOnPageOpensPage() throws Exception {
		PageActivity page = open(PageActivity.class, new Intent());
		// On a PageActivity, redirectTo starts another PageActivity with a plain start, not for a
		// result.
		js(page, "redirectTo", "/next.html");
		Intent next = shadowOf(page).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(string(R.string.server_url) + "/next.html", page(open(PageActivity.class, next)));
	}
}
