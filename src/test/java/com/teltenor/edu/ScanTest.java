/*
 * Opens the scanner from home via startScanDim, makes it open its camera, then feeds one blank
 * frame and one frame holding a QR code through the shadow camera's preview callback. The
 * scanner's result is then handed back to home, and the test checks the callback script home
 * loads.
 */
package com.teltenor.edu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.teltenor.edu.activity.MainActivity;
import com.teltenor.edu.activity.MipcaActivityCapture;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.lang.reflect.Field;
import java.util.Arrays;

/** Job 15: the QR scanner, fed preview frames through the camera's preview callback. */
public class ScanTest extends AppTestBase {

	private static Camera camera(MipcaActivityCapture scanner) throws Exception {
		SurfaceView preview = (SurfaceView) scanner.findViewById(R.id.preview_view);
		SurfaceHolder holder = preview.getHolder();
		// The fake holder only records callbacks; calling surfaceCreated here is what makes the
		// scanner open its camera.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
		}
		// camera is private, so it is read by reflection once opened.
		Field field = MipcaActivityCapture.class.getDeclaredField("camera");
		field.setAccessible(true);
		return (Camera) field.get(scanner);
	}

	/** A preview frame (NV21) whose brightness shows the text as a QR code, or nothing. */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width×height luminance bytes and then half that many chroma bytes: a 640×480
		// preview gives 307200 + 153600 = 460800.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// 255 everywhere gives a white frame; the scanner reads only the luminance part.
		Arrays.fill(frame, (byte) 255);
		if (text != null) {
			int side = Math.min(size.width, size.height);
			// The code fills the largest square that fits, drawn at the top-left with a row stride
			// of size.width.
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
			for (int y = 0; y < side; y++) {
				for (int x = 0; x < side; x++) {
					// Dark modules become 0 and light ones 255.
					frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
				}
			}
		}
		return frame;
	}

	@Test
	public void scannedCodeReachesTheHomePage() throws Exception {
		MainActivity home = open(MainActivity.class, new Intent());
		js(home, "startScanDim");
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		MipcaActivityCapture scanner = open(MipcaActivityCapture.class, started.intent);
		Camera camera = camera(scanner);

		// A blank frame holds no code, so the scanner stays open.
		shadowOf(camera).invokePreviewCallback(frame(camera, null));
		assertFalse(scanner.isFinishing());

		shadowOf(camera).invokePreviewCallback(frame(camera, "room 3's code"));
		assertTrue(scanner.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
		shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
		// The single quote in the text is escaped as \' inside the callback's string.
		assertEquals("javascript:startScanDimCallback('room 3\\'s code')", page(home));
	}
}
