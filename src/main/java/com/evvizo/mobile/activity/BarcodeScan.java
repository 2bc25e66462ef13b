/*
 * Full-screen barcode scanner that hands the first decoded code back to its caller. onCreate reads
 * the engagement and scan step from the intent to label the screen and configures a ZBar
 * ImageScanner. onResume opens the back camera behind a preview wired to previewCb and
 * autoFocusCB, and onPause tears both down. A hit returns the code under SCAN_RESULT with
 * RESULT_OK, while the back key asks for confirmation and returns RESULT_CANCELED.
 */
package com.evvizo.mobile.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.EvvizoEngagement;
import com.evvizo.jingitcore.model.engagement.ScanStep;
import com.evvizo.mobile.R;
import com.evvizo.mobile.subview.CameraPreview;
import com.evvizo.mobile.subview.EvvizoNavBar;
import com.evvizo.mobile.util.CameraUtil;
import com.loopj.android.image.SmartImageView;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public class BarcodeScan extends Activity {

	private static final String LOGTAG = BarcodeScan.class.getSimpleName();
	
	// Cached members
	private EvvizoEngagement engagement = null;
	private ScanStep step = null;
	
	// Views
	private FrameLayout previewLayout;
	private EvvizoNavBar barcodeScanNavBar;
	static {
		// Loads the native iconv library once, when the class is first initialised, before any
		// scanner object is built.
		System.loadLibrary("iconv"); 
	}
	
	private Camera mCamera;
	private CameraPreview mPreview;
	private Handler autoFocusHandler;

	private ImageScanner scanner;
	/**
	 * Shared by the frame, autofocus and lifecycle code; cleared on pause and after a hit so the
	 * delayed autofocus loop stops.
	 */
	private boolean previewing = true;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		overridePendingTransition(R.anim.camera_slide_up, R.anim.preview_slide_down);
		setContentView(R.layout.activity_barcode_scan);

		SmartImageView productImage;
		TextView productName;
		
		productImage = (SmartImageView) findViewById(R.id.scan_productImage);
		productName = (TextView) findViewById(R.id.scan_productName);
		barcodeScanNavBar = (EvvizoNavBar) findViewById(R.id.navbar);
		
		// Grab the engagement from the intent
		Bundle extras = getIntent().getExtras();
		// Without extras the labels stay empty and engagement and step remain null; scanning
		// itself still works.
		if ( extras != null)
		{
			// Let's pull in and cache our args
			engagement = (EvvizoEngagement) extras.get("engagement");
			step = (ScanStep) extras.get("step");
			CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "passed through scan step: " + step.toString());
			
			productName.setText(step.getQuestionText());
			barcodeScanNavBar.setTitle(engagement.getBrand());
			if (engagement.getTileImageURI() != null) {
				productImage.setImageUrl(engagement.getTileImageURI());
			}
		}
		
		autoFocusHandler = new Handler();
		previewLayout = (FrameLayout) findViewById(R.id.cameraPreview);
		// Create and configure the ImageScanner;
		scanner = new ImageScanner();
		// A density of 3 makes ZBar scan every third pixel row and column, trading some accuracy
		// for speed on each frame.
		scanner.setConfig(0, Config.X_DENSITY, 3);
		scanner.setConfig(0, Config.Y_DENSITY, 3);

		// Symbol 0 disables every symbology first, so only the five types enabled below are
		// decoded.
		scanner.setConfig(0, Config.ENABLE, 0);
		scanner.setConfig(Symbol.EAN8, Config.ENABLE, 1);
		scanner.setConfig(Symbol.EAN13, Config.ENABLE, 1);
		scanner.setConfig(Symbol.UPCA, Config.ENABLE, 1);
		scanner.setConfig(Symbol.UPCE, Config.ENABLE, 1);
		scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Routes the back key through onBackPressed so it shows the confirmation dialog instead of
	    // closing at once.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	onBackPressed();
	        return true;
	    } else {
	        return super.onKeyDown(keyCode, event);
	    }
	}
	
	@Override
	public void onBackPressed() {
	    CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "back pressed");
	    
	    // Not cancelable, so only the buttons dismiss it: the negative one keeps scanning, the
	    // positive one ends with RESULT_CANCELED.
	    new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK)
	    		.setCancelable(false)
	   			.setTitle(getString(R.string.alert_barcode_cancel_title))
	    		.setMessage(getString(R.string.alert_barcode_cancel_msg))
	   			.setNegativeButton(getString(R.string.alert_barcode_cancel_cancel),
	    		new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialogInterface, int i) {
	    				dialogInterface.cancel();
	    			}
	    }).setPositiveButton(getString(R.string.alert_barcode_cancel_ok),
	    		new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialogInterface, int i) {
	    				FlurryAgent.logEvent(getString(R.string.EVENT_CLICK_CANCEL_BUTTON));
	    				// return canceled result
	    				setResult(RESULT_CANCELED);
	    				finish();
	    				overridePendingTransition(R.anim.camera_slide_up, R.anim.preview_slide_down);
	    			}
	   	}).show();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Re-arms the flag cleared by onPause or a previous scan so autofocus runs again on the
		// new camera.
		previewing = true;
		
        // Open an instance of the back camera and attach it to the preview layout
		mCamera = CameraUtil.openBackCameraInstance();
		mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);
		// onPause removes every child of previewLayout, so each resume adds exactly one fresh
		// preview.
		previewLayout.addView(mPreview);
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCamera != null) {
			// Detaches the surface and frame callbacks before release so neither touches a
			// released camera; clearing previewing stops pending autofocus runs.
			mPreview.getHolder().removeCallback(mPreview);
			previewing = false;
			mCamera.setPreviewCallback(null);
			mCamera.release();
			mCamera = null;
			mPreview = null;
		}
		previewLayout.removeAllViews();
	}

	// Mimic continuous auto-focusing
	private Runnable doAutoFocus = new Runnable() {
		@Override
		public void run() {
			// Skips focusing once previewing is false, which ends the loop after a scan or pause.
			if (previewing) {
				mCamera.autoFocus(autoFocusCB);
			}
		}
	};

	private PreviewCallback previewCb = new PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			Parameters parameters = camera.getParameters();
			Size size = parameters.getPreviewSize();

			// Y800 is 8-bit greyscale, so the scanner reads only the first width*height bytes, the
			// luminance plane in the camera's default NV21 preview buffer.
			Image barcode = new Image(size.width, size.height, "Y800");
			barcode.setData(data);
			
			int result = scanner.scanImage(barcode);
			// scanImage returns the number of symbols found; any hit stops the preview and frame
			// delivery so no further frames are scanned.
			if (result != 0) {
				previewing = false;
				mCamera.setPreviewCallback(null);
				mCamera.stopPreview();

				SymbolSet syms = scanner.getResults();
				for (Symbol sym : syms) {
					FlurryAgent.logEvent(getString(R.string.EVENT_BARCODE_SCAN));
					Intent returnData = new Intent();
					returnData.putExtra("SCAN_RESULT", sym.getData());
					setResult(RESULT_OK, returnData);
					// finished!
					finish();
					overridePendingTransition(R.anim.camera_slide_up, R.anim.preview_slide_down);
				}
			}
		}
	};

	// Mimic continuous auto-focusing
	private AutoFocusCallback autoFocusCB = new AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Schedules the next focus one second after each attempt finishes, success or not,
			// giving a repeating cycle through doAutoFocus.
			autoFocusHandler.postDelayed(doAutoFocus, 1000);
		}
	};
	
	/**
	 * The engagement and step keys here must match those read back in onCreate.
	 */
	public static Intent newIntent(Context c, EvvizoEngagement engagement, ScanStep step)
	{
		Intent intent = new Intent(c, BarcodeScan.class);
		intent.putExtra("engagement", engagement);
		intent.putExtra("step", step);
		return intent;
	}
}
