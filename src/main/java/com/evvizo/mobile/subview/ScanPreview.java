package com.evvizo.mobile.subview;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvizo.jingitcore.CrashlyticsHelper;

import java.io.IOException;

/**
 * The camera preview of ReceiptScan, declared in its layout. ReceiptScan opens and sets up the
 * camera, hands it over with setCamera, starts and stops the preview around each picture it takes,
 * and has the camera released here with stopPreviewAndFreeCamera.
 */
public class ScanPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOGTAG = ScanPreview.class.getSimpleName();

	private Camera camera;
	private boolean surfaceReady = false;

	public ScanPreview(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	/**
	 * The preview is drawn on this view's surface once it exists.
	 */
	public final void setCamera(Camera camera) {
		this.camera = camera;
		if (surfaceReady) {
			showPreviewOnSurface();
		}
	}

	public final void startPreview() {
		if (camera != null) {
			camera.startPreview();
		}
	}

	public final void stopPreview() {
		if (camera != null) {
			camera.stopPreview();
		}
	}

	public final void stopPreviewAndFreeCamera() {
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	private void showPreviewOnSurface() {
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			CrashlyticsHelper.log(Log.ERROR, LOGTAG, "The camera preview could not be shown.", e);
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		if (camera != null) {
			showPreviewOnSurface();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
