/*
 * Scans a barcode from the live camera preview and returns its text to the caller. onResume opens
 * the camera and registers the activity for preview frames. surfaceCreated binds the preview to
 * the surface holder it keeps. onPreviewFrame tries to decode every frame until one succeeds, then
 * sets the result and finishes, and onPause releases the camera.
 */
package com.example.nnviewer;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Barcode scanner: shows the camera preview and decodes each preview frame with zxing until a code
 * is read, then returns it in the extra "result". Back returns RESULT_CANCELED.
 */
public class MipcaActivityCapture extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {
	Camera mCamera;
	private SurfaceHolder mHolder;
	/**
	 * One reader serves every frame; it is reset after each attempt so each decodeWithState starts
	 * from a clean state.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((SurfaceView) findViewById(R.id.preview_view)).getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Camera.open returns null when the device has no back-facing camera, and everything below
		// is then skipped.
		mCamera = Camera.open();
		if (mCamera != null) {
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
			// On the first resume the holder is still null and this does nothing. After a pause
			// that kept the surface, it binds the newly opened camera to that surface.
			surfaceCreated(mHolder);
		}
	}

	@Override
	protected void onPause() {
		if (mCamera != null) {
			// The callback is cleared before release so that no frame reaches onPreviewFrame for a
			// released camera.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Only luminance is read: the first width*height bytes of the frame, and the crop covers
		// the whole frame.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// no code in this frame: wait for the next one
		} finally {
			mReader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		if (holder != null && mCamera != null) {
			try {
				mCamera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
	}
}
