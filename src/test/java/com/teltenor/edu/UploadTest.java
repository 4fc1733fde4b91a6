/*
 * Walks the avatar upload from the role-info page. addFace shows a chooser, and a gallery pick
 * comes back as a content uri that PickedImages answers. The app then starts a crop, and the
 * cropped bitmap is uploaded to the server. The tests check the success callback and broadcast, a
 * refusing server, a missing server and missing crop data, a non-image pick, and the camera
 * choice.
 */
package com.teltenor.edu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.teltenor.edu.activity.PageActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import server.SchoolServer;

/** Job 16: the avatar upload, with the gallery and the crop screen played by Robolectric. */
public class UploadTest extends AppTestBase {

	/** The media provider of the device: a picked image's path is the path of its uri. */
	public static class PickedImages extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { 1, uri.getPath() });
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			// The same type is reported for every uri.
			return "image/*";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private PageActivity page;

	@Before
	public void openPage() {
		Robolectric.setupContentProvider(PickedImages.class, "picked");
		page = open(PageActivity.class, new Intent().putExtra(PageActivity.HTML_PATH, href(R.string.role_info_url)));
	}

	/** Chooses the gallery and picks the image at path; answers what the page started next. */
	private IntentForResult pick(String path) throws Exception {
		// "r7" goes to addFace; the uploaded file's name starts with it, as checked after the
		// upload.
		js(page, "addFace", "r7");
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		assertArrayEquals(new CharSequence[] { "拍照", "本地相册" }, shadowOf(chooser).getItems());
		// Item 1 is 本地相册, the gallery.
		shadowOf(chooser).clickOnItem(1);
		IntentForResult gallery = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		shadowOf(page).receiveResult(gallery.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://picked" + path)));
		// The crop request, or null when the pick was refused and nothing more was started.
		return shadowOf(page).getNextStartedActivityForResult();
	}

	private void crop(IntentForResult crop) {
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		// A 150×150 red bitmap returned in the "data" extra, as a crop screen hands its result
		// back.
		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
	}

	@Test
	public void croppedImageIsUploadedAndServedBack() throws Exception {
		startServer();
		crop(pick("/sdcard/DCIM/face.jpg"));
		// The upload runs off the main thread; the test waits for the success toast.
		await(() -> "上传成功".equals(ShadowToast.getTextOfLatestToast()));

		String imgUrl = string(R.string.img_save_path) + "/";
		String script = page(page);
		assertTrue(script, script.startsWith("javascript:addFaceCallback('" + imgUrl + "r7"));
		// The script ends with "')", so length-2 cuts those two characters, and the text after
		// imgUrl is the file name.
		String fileName = script.substring(script.indexOf(imgUrl) + imgUrl.length(), script.length() - 2);
		// The cropped image was written to external storage under that name; its bytes must equal
		// the ones the server now returns.
		byte[] sent = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), fileName).toPath());
		try (InputStream served = new URL(href(R.string.img_save_path) + "/" + fileName).openStream()) {
			assertArrayEquals(sent, served.readAllBytes());
		}
		List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast is the photo update, carrying the same image URL.
		Intent update = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.teltenor.edu.activity.UPDATE_PHOTO", update.getAction());
		assertEquals(imgUrl + fileName, update.getStringExtra("imgUrl"));
	}

	@Test
	public void uploadRefusedByTheServerFails() throws Exception {
		// The server takes uploads at "/elsewhere" instead of upload_photo_url, so the app's
		// upload is refused.
		server = new SchoolServer(Uri.parse(string(R.string.server_url)).getPort(), site.getRoot(),
				"/elsewhere", string(R.string.img_save_path));
		server.start();
		crop(pick("/sdcard/DCIM/face.png"));
		await(() -> "上传失败".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void uploadThatCannotBeMadeFailsAndClosesTheDialog() throws Exception {
		// No server is started here, so the upload cannot connect.
		crop(pick("/sdcard/DCIM/face.jpg"));
		// The toast count tells the first failure from the second, since both toasts have the same
		// text.
		await(() -> ShadowToast.shownToastCount() == 1);
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
		// The progress dialog is closed after a failure.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		IntentForResult crop = pick("/sdcard/DCIM/face.png");
		// A crop result without a "data" extra fails in the same way.
		shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
		await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("上传失败", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void pickThatIsNoImageIsRefused() throws Exception {
		// A non-image pick starts no crop, so pick returns null, and an alert explains why.
		assertNull(pick("/sdcard/Download/notes.txt"));
		assertEquals("您选择的不是有效图片", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void cameraWritesToANewMediaEntry() throws Exception {
		// The camera choice is tested with external storage mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		js(page, "addFace", "r7");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		IntentForResult camera = shadowOf(page).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The capture intent carries an output uri, so the photo is written to that entry.
		assertNotNull(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
	}
}
