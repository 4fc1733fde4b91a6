/*
 * Keeps the rear camera open only while the activity is in front and a preview surface exists.
 * Both surfaceCreated and onResume can start it, and onPause releases it. Every preview frame goes
 * to onPreviewFrame, which reads only the frame's luminance as a QR code. The first frame that
 * decodes ends the activity with the text, and frames without a code are ignored.
 */
package com.teltenor.edu.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.teltenor.edu.R;
import com.teltenor.edu.constant.Constainer;

import java.io.IOException;

/**
 * 扫描二维码：后置摄像头预览，读到第一个二维码即返回其内容（extra "result"）
 */
@SuppressWarnings("deprecation")
public class MipcaActivityCapture extends Activity implements
		SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Null while no camera is held; startCamera and onPause test it so the camera is opened once
	 * and released once.
	 */
	private Camera camera;
	/**
	 * Set when the surface is created and cleared when it is destroyed; the preview needs this
	 * display, so onResume starts the camera only while it is non-null.
	 */
	private SurfaceHolder surfaceHolder;
	/**
	 * One reader serves every frame and is reset after each decode attempt.
	 */
	private QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
		// The camera is not opened here: the surface does not exist yet, so opening waits for
		// surfaceCreated.
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		startCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On first launch the surface is not ready at onResume, so the camera starts from
		// surfaceCreated; after a pause that kept the surface, this call reopens it.
		if (surfaceHolder != null) {
			startCamera();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			// The callback is removed first so no more frames reach onPreviewFrame while the
			// camera is stopped and released.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void startCamera() {
		// Guards against a second open when both surfaceCreated and onResume call this.
		if (camera != null) {
			return;
		}
		try {
			camera = Camera.open();
			camera.setPreviewDisplay(surfaceHolder);
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (IOException e) {
			// A failure from setPreviewDisplay is only logged; no result is set here.
			Log.i(Constainer.LOG_TAG, "camera error", e);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// The frame's first width×height bytes are luminance; the source covers the whole frame
		// from (0,0), unmirrored.
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			String text = reader.decode(
					new BinaryBitmap(new HybridBinarizer(source))).getText();
			Intent intent = new Intent();
			intent.putExtra("result", text);
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// 本帧没有二维码，等下一帧
		} finally {
			// Runs after both a decoded frame and a frame without a code, so each frame starts
			// from a cleared reader.
			reader.reset();
		}
	}
}
