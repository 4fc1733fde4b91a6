/*
 * Drives the home screen as a logged-in user. loggedIn calls userLogin on the login page and opens
 * the MainActivity it started. Avatars are PNG files written into the served folder, and their
 * distinct widths (40, 30 and 20 px) show which one the home screen displays. The tests cover the
 * menu rows and icons, the header links, the quit dialog and a role change handed back as a
 * result. They also cover the photo broadcast and how many receivers remain after the home screen
 * is recreated.
 */
package com.teltenor.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.teltenor.edu.activity.MainActivity;
import com.teltenor.edu.activity.PageActivity;
import com.teltenor.edu.framework.BaseApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Permission;

/** Jobs 2 to 9: log in, the home page and its left menu. */
public class MenuTest extends AppTestBase {

	private MainActivity loggedIn() throws Exception {
		// A PageActivity with an empty intent is the login page; userLogin must finish it and
		// start MainActivity.
		PageActivity login = open(PageActivity.class, new Intent());
		js(login, "userLogin", "张老师", "教师", "/face/a.png");
		assertTrue(login.isFinishing());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Opening from the started intent hands the login's extras (name, role, avatar path) to
		// the home screen.
		return open(MainActivity.class, next);
	}

	private static void avatar(File site, String path, int size) throws Exception {
		// A square bitmap of the given size; written as PNG it keeps that size, so the loaded
		// width tells which file was shown.
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		File file = new File(site, path);
		// Creates folders such as face/ under the served root.
		file.getParentFile().mkdirs();
		try (OutputStream out = Files.newOutputStream(file.toPath())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	private static int avatarWidth(Activity activity) {
		ImageView userImg = (ImageView) activity.findViewById(R.id.userImg);
		// -1 while no bitmap is set, e.g. before the avatar download ends.
		return userImg.getDrawable() instanceof BitmapDrawable
				? ((BitmapDrawable) userImg.getDrawable()).getBitmap().getWidth() : -1;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void loginOpensHomeWithRoleAndAvatar() throws Exception {
		startServer();
		avatar(site.getRoot(), "face/a.png", 40);
		MainActivity home = loggedIn();
		// After login the home page is the server root itself, not index_url.
		assertEquals(string(R.string.server_url), page(home));
		assertTrue(((BaseApplication) home.getApplication()).isInIndex());
		assertEquals("张老师", text(home, R.id.roleName));
		assertEquals("教师", text(home, R.id.roleTypeName));
		// The avatar is fetched from the server off the main thread, so the test waits until the
		// 40 px image is set.
		await(() -> avatarWidth(home) == 40);
	}

	@Test
	public void homePageWithoutPathLoadsIndex() {
		MainActivity home = open(MainActivity.class, new Intent());
		// With no extras, the home screen loads server_url followed by index_url.
		assertEquals(href(R.string.index_url), page(home));
	}

	@Test
	public void leftMenuHasFourRowsAndOpens() throws Exception {
		MainActivity home = loggedIn();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		// Expected names and icons by row; each row is checked pairwise against both.
		String[] names = { "业务开通", "在线服务", "切换角色", "设置" };
		int[] icons = { R.drawable.home, R.drawable.favorite, R.drawable.quit, R.drawable.setting };
		assertEquals(4, rows.getCount());
		for (int i = 0; i < 4; i++) {
			View row = rows.getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.row_title)).getText().toString());
			ImageView icon = (ImageView) row.findViewById(R.id.row_icon);
			// getCreatedFromResId tells which drawable resource the icon was built from.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		View content = webView(home);
		// The WebView's parent is the sliding content: translationX 0 means the menu is closed,
		// and showLeftMenu moves it right.
		assertEquals(0f, ((View) content.getParent()).getTranslationX(), 0f);
		js(home, "showLeftMenu");
		assertTrue(((View) content.getParent()).getTranslationX() > 0);
	}

	@Test
	public void menuRowsOpenTheirPages() throws Exception {
		MainActivity home = loggedIn();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Pages for rows 1 to 3; row 0 opens nothing.
		int[] pages = { R.string.online_message_url, R.string.change_role_url, R.string.update_role_info };
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		// Row 0 only shows the no_support_tips toast.
		assertEquals(string(R.string.no_support_tips), ShadowToast.getTextOfLatestToast());
		for (int i = 1; i < 4; i++) {
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
			assertEquals(PageActivity.class.getName(), started.intent.getComponent().getClassName());
			assertEquals(href(pages[i - 1]), started.intent.getStringExtra(PageActivity.HTML_PATH));
			// All three rows start their page for a result with the same request code.
			assertEquals(MainActivity.REQUEST_CODE_CHANGE_ROLE, started.requestCode);
		}
	}

	@Test
	public void headerLinksOpenRoleInfoAndPassword() throws Exception {
		MainActivity home = loggedIn();
		home.findViewById(R.id.userImg).performClick();
		// These two are plain starts, not starts for a result.
		assertEquals(href(R.string.role_info_url),
				shadowOf(home).getNextStartedActivity().getStringExtra(PageActivity.HTML_PATH));
		home.findViewById(R.id.updatePwdTV).performClick();
		assertEquals(href(R.string.change_password_url),
				shadowOf(home).getNextStartedActivity().getStringExtra(PageActivity.HTML_PATH));
	}

	@Test
	public void quitAsksFirstAndReturnKeepsTheApp() throws Exception {
		MainActivity home = loggedIn();
		home.findViewById(R.id.quitIV).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认退出吗？", shadowOf(dialog).getTitle());
		// The negative button closes the dialog and keeps the activity.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(home.isFinishing());
		home.findViewById(R.id.quitTV).performClick();
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		// The positive button calls System.exit(0). This manager turns that call into a
		// SecurityException carrying the status, so the JVM running the tests keeps going.
		// checkPermission is empty so every other action, including removing the manager again, is
		// allowed.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			SecurityException exit = assertThrows(SecurityException.class,
					() -> {
						again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
						// The idle is inside the lambda in case the exit runs from posted work.
						idle();
					});
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Removed in finally so later tests run without it, pass or fail.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void changedRoleAndUpdatedPhotoReachTheMenu() throws Exception {
		startServer();
		// Two more avatars, 30 and 20 px: one for the role change and one for the broadcast.
		avatar(site.getRoot(), "face/b.png", 30);
		avatar(site.getRoot(), "face/c.png", 20);
		MainActivity home = loggedIn();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// Row 2 is 切换角色, which opens the change-role page for a result.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		PageActivity changeRole = open(PageActivity.class, started.intent);
		js(changeRole, "changeRole", "李老师", "班主任", "/face/b.png");
		assertTrue(changeRole.isFinishing());
		// Hands the change-role page's result to the home screen, as the system would when that
		// page finishes.
		shadowOf(home).receiveResult(started.intent, shadowOf(changeRole).getResultCode(),
				shadowOf(changeRole).getResultIntent());
		assertEquals("李老师", text(home, R.id.roleName));
		assertEquals("班主任", text(home, R.id.roleTypeName));
		// The labels change at once; the new avatar appears after its download.
		await(() -> avatarWidth(home) == 30);

		// An UPDATE_PHOTO broadcast with a new path makes the home screen load that image, here
		// the 20 px one.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent("com.teltenor.edu.activity.UPDATE_PHOTO").putExtra("imgUrl", "/face/c.png"));
		await(() -> avatarWidth(home) == 20);
	}

	@Test
	public void recreatedHomeListensForPhotosOnce() {
		Intent update = new Intent("com.teltenor.edu.activity.UPDATE_PHOTO");
		ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
		// recreate destroys and rebuilds the activity; exactly one receiver left means the
		// destroyed instance unregistered its own.
		home.recreate();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(update).size());
	}
}
