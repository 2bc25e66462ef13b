package com.evvizo.mobile.subview;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.evvizo.jingitcore.CrashlyticsHelper;

import java.io.IOException;

/**
 * Shows the back camera's preview for BarcodeScan and hands each preview frame to its callback.
 * The preview starts when the surface is ready, together with the first autofocus, whose callback
 * keeps focusing. The activity releases the camera; this view never does.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private static final String LOGTAG = CameraPreview.class.getSimpleName();

	private final Camera mCamera;
	private final PreviewCallback previewCallback;
	private final AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, PreviewCallback previewCb, AutoFocusCallback autoFocusCb) {
		super(context);
		mCamera = camera;
		previewCallback = previewCb;
		autoFocusCallback = autoFocusCb;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCamera == null) {
			return;
		}
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			CrashlyticsHelper.log(Log.ERROR, LOGTAG, "The camera preview could not be shown.", e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (mCamera == null) {
			return;
		}
		// The preview is restarted on the changed surface, in portrait.
		mCamera.stopPreview();
		try {
			mCamera.setDisplayOrientation(90);
			mCamera.setPreviewDisplay(holder);
			mCamera.setPreviewCallback(previewCallback);
			mCamera.startPreview();
			mCamera.autoFocus(autoFocusCallback);
		} catch (IOException e) {
			CrashlyticsHelper.log(Log.ERROR, LOGTAG, "The camera preview could not be started.", e);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
