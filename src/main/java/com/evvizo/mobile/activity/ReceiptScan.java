/*
 * Runs a camera screen for photographing a receipt, either as one shot or as several stacked
 * chunks, and hands the resulting image to ReceiptPreview. onResume opens the back camera, matches
 * picture and preview sizes, sets focus and starts the preview, and onPause releases the camera
 * again. Every capture arrives in pictureTakenCallback: the first one opens showDialog, and
 * choosing "Top Only" there switches to multi mode. In that mode each further shot is
 * JPEG-compressed into pictureDataArray, and the submit button stitches the chunks vertically. A
 * rotation-vector sensor drives a level warning, and the shared stopAnimations flag pauses both
 * that check and the pulsing bracket animations while a capture dialog is open.
 */
package com.evvizo.mobile.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.model.engagement.EvvizoOffer;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.FontLoaderSingleton;
import com.evvizo.mobile.R;
import com.evvizo.mobile.animation.AnimationAdapter;
import com.evvizo.mobile.dialog.edustep.CaptureReceiptEdustepDialog;
import com.evvizo.mobile.display.DisplayUtils;
import com.evvizo.mobile.subview.NotificationView;
import com.evvizo.mobile.subview.ScanPreview;
import com.evvizo.mobile.util.CameraUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registers itself as the sensor listener in onResume and unregisters in onPause, so level updates
 * arrive only while the screen is in the foreground.
 */
public class ReceiptScan extends EvvizoBaseActivity implements SensorEventListener {

    private static final String LOGTAG = ReceiptScan.class.getSimpleName();

    /**
     * Math.toRadians(5) is about 0.0873; onSensorChanged compares the first two raw
     * rotation-vector values against plus or minus this amount.
     */
    private static final float LEVEL_THRESHOLD_RADIANS = (float) Math.toRadians(5);

    private AppPreferences appPreferences;

    private View levelOverlay;
    private ViewGroup levelOverlayText;
    /**
     * Remembers the current warning state so triggerLevelWarning runs only when the state flips,
     * not on every sensor event.
     */
    private boolean levelWarningVisible = false;

    private SensorManager mSensorManager;
    private Sensor mSensor;

    /**
     * Latest capture, decoded and rotated to display orientation; both the "Top Only" handler and
     * the multi-mode callback re-encode it as a chunk.
     */
    private Bitmap drw;
    TextView txtNextImage;
    private TextView leftBracketText;
    private TextView rightBracketText;
    private TextView topBracketText;
    View topBracketCrossbar;
    View topBracketLeft;
    View topBracketRight;
    View leftBracket;
    View rightBracket;
    private LinearLayout guides;
    Animation bracketFade_out;
    private Animation bracketFadeIn;
    private Animation slideUp;
    Animation slideDown;
    /**
     * Holds the last bitmap decoded for a single-shot submit or during stitching; onDestroy
     * recycles it.
     */
    private Bitmap scaledBmp;

    /**
     * Filled from color resources in onCreate: the alert color marks a tilted phone, the overlay
     * color a level one.
     */
    private int RED_COLOR;
    private int GREEN_COLOR;

    private ScanPreview preview;
    private Button btnSubmit;
    private NotificationView notificationView;
    // flag to handle multi item after post capture
    private Boolean multi;

    /**
     * JPEG bytes (quality 75) of each rotated chunk in capture order; stitching draws index 0 at
     * the top. Replaced by a new empty list on reset or low memory, and set to null in onDestroy.
     */
    private ArrayList<byte[]> pictureDataArray;
    /**
     * Set in onResume to 0, 90, 180 or 270; every capture is rotated by this many degrees, and 90
     * or 270 also triggers the width/height swap during size selection.
     */
    private int displayRotation;
    private Camera camera;
    /**
     * True while a capture dialog is open; it ends the fade loop between bracketFadeIn and
     * bracketFade_out and makes onSensorChanged ignore events. onResume, resetForSingle and the
     * end of the chunk slide animation set it back to false.
     */
    boolean stopAnimations;
    private ImageButton btnScan;
    private ImageButton btnFocus;
    private ImageView imgGuide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scan_receipt);

        btnScan = (ImageButton)findViewById(R.id.btnScan);
        btnFocus = (ImageButton)findViewById(R.id.btnFocus);
        btnSubmit = (Button)findViewById(R.id.scan_btnsubmit);
        imgGuide = (ImageView)findViewById(R.id.imgGuide);
        notificationView = (NotificationView) findViewById(R.id.notificationview);
        leftBracketText = (TextView)findViewById(R.id.txtLeftBracket);
        rightBracketText = (TextView)findViewById(R.id.txtRightBracket);
        topBracketText = (TextView)findViewById(R.id.txtTopBracket);
        guides = (LinearLayout)findViewById(R.id.guides);
        topBracketCrossbar = (View)findViewById(R.id.topBracketCrossbar);
        topBracketLeft = (View)findViewById(R.id.topBracketLeft);
        topBracketRight = (View)findViewById(R.id.topBracketRight);
        leftBracket = (View)findViewById(R.id.leftBracket);
        rightBracket = (View)findViewById(R.id.rightBracket);
        txtNextImage = (TextView) findViewById(R.id.txtNextImage);

        mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        levelOverlay = findViewById(R.id.levelOverlay);
        levelOverlayText = (ViewGroup)findViewById(R.id.levelOverlayText);
        // getDefaultSensor returns null when the device lacks this sensor type; the registration
        // result in onResume is logged when the listener cannot be registered.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);

        bracketFadeIn = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_in);
        bracketFade_out = AnimationUtils.loadAnimation(this,
                android.R.anim.fade_out);

        // resources for red and green color
        RED_COLOR = getResources().getColor(R.color.alertColor);
        // Color lookups happen once here so triggerLevelWarning can recolor the labels on each
        // state change without resource calls.
        GREEN_COLOR = getResources().getColor(R.color.cameraOverlay);

        // resources for sliding images
        slideUp = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        // slideUp moves a view from one of its own heights below its place up into place over 500
        // ms; slideDown below reverses that, and the pair animates the "next image" hint.
        slideUp.setDuration(500);
        slideDown = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f);
        slideDown.setDuration(500);

        preview = (ScanPreview)findViewById(R.id.camera_preview);
        multi = false;
        pictureDataArray = new ArrayList<byte[]>();
        stopAnimations = false;
        displayRotation = 0;

        btnScan.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Scan button clicked");

                // Buttons stay disabled while the picture is pending; pictureTakenCallback or the
                // dialog paths re-enable them, and the catch below re-enables them when
                // takePicture throws.
                disableButtons();
                Size s = camera.getParameters().getPictureSize();
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Taking picture at size " + s.width + "x" + s.height);
                try {
                    // Only the JPEG callback is supplied. The camera stops its preview after
                    // taking a picture, which is why the later paths call resetCameraPreview or
                    // launch the preview screen.
                    camera.takePicture(null, null, pictureTakenCallback);
                } catch (Exception e) {
                    notificationView.showError(getString(R.string.error_title), getString(R.string.could_not_take_picture));
                    enableButtons();
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "A general exception occured while taking a picture.", e);
                }
            }
        });

        btnScan.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Scan button longClick");
                // Runs autofocus with whatever focus mode is current and ignores the result.
                camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });

                return true;
            }
        });

        //this is going to be the focus button
        // when clicked call auto focus to try to focus
        btnFocus.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Focus button clicked");
                Parameters p = camera.getParameters();
                // Auto is both the desired and the fallback mode, so the result is null when auto
                // is unsupported and trySetFocusMode then leaves the mode unchanged. The mode
                // chosen here lasts until resetCameraPreview sets the optimal mode again.
                String focusMode = getFocusMode(p, Parameters.FOCUS_MODE_AUTO, Parameters.FOCUS_MODE_AUTO);
                trySetFocusMode(p, focusMode);
                camera.setParameters(p);

                camera.autoFocus(new Camera.AutoFocusCallback() {

                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "auto focus done");
                    }
                });
            }
        });

        //this is going to sew together all the taken pictures and display for
        // approval
        // If one picture was taken only, the bitmap is used
        // this forces the user to review and "submit" all the images that
        // represent a receipt.
        btnSubmit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Asks the runtime for a collection before the large stitched bitmap is allocated
                // below.
                System.gc();

                try {
                    //Let's make a new bitmap to combine all receipt chunks
                    //Get first image size to use as a chunk

                    BitmapFactory.Options sizeOptions = new BitmapFactory.Options();
                    // Decodes only the dimensions of the first chunk; every chunk is assumed to
                    // share that size. Submit becomes visible only through "Top Only", which adds
                    // the first chunk before that, so index 0 exists in this flow.
                    sizeOptions.inJustDecodeBounds = true;
                    sizeOptions.inSampleSize = 1;

                    BitmapFactory.decodeStream(new ByteArrayInputStream(
                            pictureDataArray.get(0)), null, sizeOptions);

                    //Make the bitmap to store all the chunks of the receipt
                    Bitmap completeReceiptBitmap = Bitmap.createBitmap(sizeOptions.outWidth,
                            sizeOptions.outHeight*pictureDataArray.size(),
                            Bitmap.Config.RGB_565);

                    //Add all the bitmaps to it
                    Canvas completeReceiptCanvas = new Canvas(completeReceiptBitmap);
                    // Each chunk is drawn at y = i times its own height, so chunk 0 sits at the
                    // top. A chunk that fails to decode leaves its band unpainted. scaledBmp is
                    // overwritten on each pass, so only the last decoded chunk stays referenced.
                    for(int i=0; i<pictureDataArray.size(); i++) {
                        scaledBmp = BitmapFactory.decodeStream(
                                new ByteArrayInputStream(pictureDataArray.get(i)), null, new Options());
                        //upper left corner
                        if(scaledBmp != null) {
                            completeReceiptCanvas.drawBitmap(scaledBmp,0,i*scaledBmp.getHeight(),null);
                        }
                    }

                    //if size > 1, then the completeReceiptBitmap will be used to pass the bitmap around.
                    launchScanPreview(completeReceiptBitmap, pictureDataArray.size());
                } catch (OutOfMemoryError e) {
                    // Any out-of-memory failure while decoding, allocating or drawing ends in the
                    // low-memory handler, which clears the chunks and disables the buttons.
                    fixLowMemoryError(e);
                }
            }

        });

        btnSubmit.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Light());
        topBracketText.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
        leftBracketText.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
        rightBracketText.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());
        txtNextImage.setTypeface(FontLoaderSingleton.getInstance().get_HelveticaNeue_Regular());

        bracketFade_out.setDuration(300);
        // The end of the fade-out starts the fade-in on the five bracket views, and the fade-in
        // listener below does the reverse. The result is an endless pulse that stops only when
        // stopAnimations is true at the moment one half ends.
        bracketFade_out.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopAnimations) {
                    topBracketCrossbar.startAnimation(bracketFadeIn);
                    topBracketLeft.startAnimation(bracketFadeIn);
                    topBracketRight.startAnimation(bracketFadeIn);
                    leftBracket.startAnimation(bracketFadeIn);
                    rightBracket.startAnimation(bracketFadeIn);
                }
            }
        });

        bracketFadeIn.setDuration(300);
        bracketFadeIn.setAnimationListener(new AnimationAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopAnimations) {
                    topBracketCrossbar.startAnimation(bracketFade_out);
                    topBracketLeft.startAnimation(bracketFade_out);
                    topBracketRight.startAnimation(bracketFade_out);
                    leftBracket.startAnimation(bracketFade_out);
                    rightBracket.startAnimation(bracketFade_out);
                }
            }
        });

        appPreferences = AppPreferences.getAppPreferences();

        // Shows the pre-scan help dialog only when the stored preference asks for it.
        if (appPreferences.getShowPreScanEdustep()) {
            CaptureReceiptEdustepDialog edustepDialog = new CaptureReceiptEdustepDialog(this);
            edustepDialog.show();
        }

        unblockDisplay();
    }

    /**
     * Gives callers an explicit intent for this activity; any extras must be added by the caller.
     */
    public static Intent newIntent(Context context) {
        return new Intent(context, ReceiptScan.class);
    }

    /**
     * Receives the JPEG of each shot. It always shows the rotated capture in imgGuide, then either
     * stores it as another chunk (multi mode) or asks through showDialog what the first shot
     * covers.
     */
    private PictureCallback pictureTakenCallback = new PictureCallback() {

        @Override
        public final void onPictureTaken(byte[] data, Camera camera) {
            // display image
            ByteArrayInputStream is = new ByteArrayInputStream(data);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The camera delivers the JPEG in sensor orientation, and setDisplayOrientation
            // affects only the preview, so the bitmap is rotated by displayRotation to match the
            // screen.
            drw = BitmapFactory.decodeStream(is, null, options);
            if (displayRotation != 0) {
                drw = rotateImage(drw, displayRotation);
            }
            imgGuide.setImageBitmap(drw);

            // display image
            imgGuide.setVisibility(View.VISIBLE);

            if (multi) {
                try {
                    // if amount of pictures is > 1 it means we need to sew
                    // together
                    // the images prior to allowing a scan
                    // this looks like a bit of a dog to me
                    // really like to see this change
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The stored chunk is the rotated bitmap re-encoded at quality 75, not the raw
                    // camera bytes, so every chunk shares one orientation for stitching.
                    drw.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                    pictureDataArray.add(stream.toByteArray());

                    // this is a magic number based off of the desired size not correct size.
                    int magicHardCodedViewHeight = DisplayUtils.convertDpToPixel(30);

                    // Integer math, multiplied before dividing: the capture height scaled to the
                    // preview width, minus 30 dp. Example: a 1080x1440 capture, a 720 px preview
                    // and a density of 2 give 1440*720/1080 = 960, minus 60 = 900 px of upward
                    // travel.
                    int amountToTranslate = ((drw.getHeight() * preview.getWidth() / drw.getWidth()) - magicHardCodedViewHeight);

                    TranslateAnimation anim = new TranslateAnimation(0,0,0,-(amountToTranslate));
                    anim.setDuration(1000);
                    // Fill-after keeps imgGuide at its shifted position after the move;
                    // resetForSingle clears it with clearAnimation.
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // Restarts the bracket pulse that showDialog stopped, and re-enables
                            // the level check as well.
                            stopAnimations = false;
                            topBracketCrossbar.startAnimation(bracketFade_out);
                            topBracketLeft.startAnimation(bracketFade_out);
                            topBracketRight.startAnimation(bracketFade_out);
                            leftBracket.startAnimation(bracketFade_out);
                            rightBracket.startAnimation(bracketFade_out);
                        }
                    });

                    imgGuide.startAnimation(anim);
                    txtNextImage.setVisibility(View.VISIBLE);

                    // The listeners are replaced on every capture. When slideUp ends it starts
                    // slideDown with a 4000 ms offset, so the hint stays up about four seconds,
                    // then slides away and is hidden.
                    slideDown.setAnimationListener(new AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            txtNextImage.setVisibility(View.GONE);
                        }
                    });
                    slideUp.setAnimationListener(new AnimationAdapter() {

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            slideDown.setStartOffset(4000);
                            txtNextImage.startAnimation(slideDown);
                        }
                    });

                    txtNextImage.startAnimation(slideUp);

                    enableButtons();
                    // Restarts the stopped preview and restores the optimal focus mode for the
                    // next chunk.
                    resetCameraPreview();
                } catch (OutOfMemoryError e) {
                    fixLowMemoryError(e);
                }
            } else {
                // First capture in single mode: the raw bytes go to the dialog, whose "Whole
                // Receipt" button decodes them again.
                showDialog(getString(R.string.title_just_the_chunk),
                        getString(R.string.message_did_you_get_the_whole_receipt),
                        data, camera);
            }
        }
    };

    @Override
    protected void onPause() {
        // Releasing the camera and nulling the field lets other apps use it and makes onResume
        // open a fresh instance.
        preview.stopPreviewAndFreeCamera();
        camera = null;
        mSensorManager.unregisterListener(this);
        guides.clearAnimation();
        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();

        FlurryAgent.logEvent(getString(R.string.loaded_scanreceipt));

        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "reinitializeCamera");

        // Normally null after onPause; if a camera is still held, it is released before a new one
        // is opened.
        if (camera != null) {
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "CAMERA IS NOT NULL");
            preview.stopPreviewAndFreeCamera();
        }
        camera = CameraUtil.openBackCameraInstance();

        if (camera == null) {
            FlurryAgent.logEvent(getString(R.string.could_not_open_camera));
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Camera is null in ReceiptScan.reinitializeCamera");

            // Not cancelable, so the only way out is OK, which finishes the activity because
            // nothing here can work without a camera.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
            builder.setCancelable(false);
            builder.setTitle(R.string.error_title);
            builder.setMessage(R.string.cannot_connect_to_camera_or_no_camera_detected);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            builder.show();
        } else {
            // Initialize camera settings
            Parameters params = camera.getParameters();

            // Raw parameter keys set by string; they take effect with the setParameters call
            // further down.
            params.set("jpeg-quality", 100);
            params.set("orientation", "portrait");

            // Match the camera display orientation to the current screen rotation
            Camera.CameraInfo info = new Camera.CameraInfo();
            // The orientation is computed from the info of camera id 0 and the current screen
            // rotation.
            Camera.getCameraInfo(0, info);
            int degrees;
            switch (getWindowManager().getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_0:
                    degrees = 0;
                    break;
                case Surface.ROTATION_90:
                    degrees = 90;
                    break;
                case Surface.ROTATION_180:
                    degrees = 180;
                    break;
                case Surface.ROTATION_270:
                    degrees = 270;
                    break;
                default:
                    degrees = 0;
                    break;
            }
            int result;
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                // Front cameras are mirrored, so the sum is negated. Example: orientation 270 with
                // screen rotation 90 gives (360 - 360 % 360) % 360 = 0.
                result = (360 - (degrees + info.orientation) % 360) % 360;
            } else {
                // Back camera example: sensor orientation 90 and screen rotation 0 give (90 - 0 +
                // 360) % 360 = 90, the usual portrait value.
                result = (info.orientation - degrees + 360) % 360;
            }
            displayRotation = result;
            camera.setDisplayOrientation(result);

            List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();

            List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();

            // Swap width/height if we're in landscape mode to be able to
            // compare with those coming from the camera
            //
            // NOTE: If the orientation methods of this activity will ever
            // be changed, this code needs to be adjusted accordingly!
            if (displayRotation == 90 || displayRotation == 270) {
                // The Size objects are swapped in place so widths are in screen terms, e.g.
                // 1920x1080 becomes 1080x1920 in portrait, which makes them comparable with the
                // display width passed below.
                for (Camera.Size size : previewSizes) {
                    int tmp = size.width;
                    size.width = size.height;
                    size.height = tmp;
                }

                for (Camera.Size size : pictureSizes) {
                    int tmp = size.width;
                    size.width = size.height;
                    size.height = tmp;
                }
            }

            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            // only the display width (size.x) is used
            display.getSize(size);
            // Only the display width limits the preview; the height is not checked.
            List<Camera.Size> sizes = findOptimalCameraSize(pictureSizes, previewSizes, size.x);

            // findOptimalCameraSize always returns picture size first and preview size second.
            Camera.Size pictureSize = sizes.get(0);
            Camera.Size previewSize = sizes.get(1);

            // Swap width/height if we're in landscape mode
            if (displayRotation == 90 || displayRotation == 270) {
                // The chosen Size objects were swapped in place in the lists above, so swapping
                // them again restores camera-native width and height before they are passed to the
                // camera.
                int tmp = pictureSize.width;
                pictureSize.width = pictureSize.height;
                pictureSize.height = tmp;

                tmp = previewSize.width;
                previewSize.width = previewSize.height;
                previewSize.height = tmp;
            }

            CrashlyticsHelper.log(Log.INFO, LOGTAG, "Capturing Image Size: " + pictureSize.width + "X" + pictureSize.height);
            CrashlyticsHelper.log(Log.INFO, LOGTAG, "Preview Image Size: " + previewSize.width + "X" + previewSize.height);

            params.setPictureSize(pictureSize.width, pictureSize.height);
            params.setPreviewSize(previewSize.width, previewSize.height);
            camera.setParameters(params);

            //initial focus mode
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Focus mode has been set to " +
                    camera.getParameters().getFocusMode());

            // Hands the configured camera to the ScanPreview view; resetCameraPreview below then
            // starts the preview.
            preview.setCamera(camera);
        }

        // Does nothing when no camera was opened, so the error path above reaches this line
        // without failing.
        resetCameraPreview();

        stopAnimations = false;

        // Starts the pulse; the bracketFadeIn end listener hands off to the five bracket views.
        guides.startAnimation(bracketFadeIn);

        // SENSOR_DELAY_UI sets a low event rate, enough for a warning overlay.
        boolean supported = mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_UI);

        if (!supported){
            CrashlyticsHelper.log(Log.WARN, LOGTAG, "Orientation sensor not available on device");
        }
    }

    /**
     * A null mode means no candidate was supported; the parameters are then left as they are.
     */
    private static void trySetFocusMode(Camera.Parameters parameters, String focusMode) {
        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }
    }

    private static String getOptimalFocusMode(final Camera.Parameters parameters) {
        return getFocusMode(parameters, Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Parameters.FOCUS_MODE_AUTO);
    }

    /**
     * Checks the desired mode first and then the fallback against the camera's supported list. It
     * returns the first supported one, or null when neither is supported.
     */
    private static String getFocusMode(final Camera.Parameters parameters, String desiredFocusMode, String fallbackFocusMode) {
        String result = null;
        for (String focusMode : new String[]{desiredFocusMode, fallbackFocusMode}) {
            if (parameters.getSupportedFocusModes().contains(focusMode)) {
                result = focusMode;
                break;
            }
        }
        if (result == null) {
        }
        return result;
    }

    /**
     * Sorts the given list in place and returns the same list. Ascending sorts by width and breaks
     * ties by height descending; descending sorts by width and breaks ties by height ascending.
     */
    private static List<Camera.Size> sortByWidthThenHeight(List<Camera.Size> sourceList, final boolean isAsc) {
        Collections.sort(sourceList, new Comparator<Camera.Size>() {

            @Override
            public int compare(Camera.Size lhs, Camera.Size rhs) {
                // -: Ascending, +:Descending
                int result = lhs.width - rhs.width;
                if (result == 0) {
                    // Tie example: with isAsc, 640x480 and 640x360 give 360 - 480 = -120, so
                    // 640x480 comes first.
                    result = isAsc ? rhs.height - lhs.height : -(rhs.height - lhs.height);
                } else if (!isAsc) {
                    result = -(result);
                }
                return result;
            }
        });
        return sourceList;
    }

    /**
     * Pairs each picture size with the largest preview size of the same aspect ratio
     * that fits within maxPreviewWidth, then picks the picture size to use.
     */
    private static List<Camera.Size> findOptimalCameraSize(List<Camera.Size> pictureSizes, List<Camera.Size> previewSizes, int maxPreviewWidth) {

        //Sort in ascending order
        sortByWidthThenHeight(previewSizes, true);

        // Camera.Size equality is by width and height, so two picture sizes with equal dimensions
        // share one map entry.
        Map<Camera.Size, Camera.Size> optimalSizes = new HashMap<Camera.Size, Camera.Size>();
        for (Camera.Size s : pictureSizes) {
            // Aspect ratios must agree within 0.01. For example, 4000x3000 and 1440x1080 both give
            // 1.333 and match, while 1920x1080 (1.778) is skipped.
            float picAspect = ((float) s.width) / s.height;
            Camera.Size optimalSize = null;
            for (Camera.Size size : previewSizes) {
                float previewAspect = ((float) size.width) / size.height;
                if (Math.abs(picAspect - previewAspect) > 0.01)
                    continue;
                // Previews are ascending by width and the aspect filter comes first, so the loop
                // stops at the first matching preview wider than the limit and keeps the widest
                // one that fits. With a 1080 limit and matches 480x640, 720x960, 1080x1440,
                // 1440x1920, the result is 1080x1440.
                if (size.width > maxPreviewWidth)
                    break;
                optimalSize = size;
            }
            // Picture sizes with no matching preview within the width limit are left out of the
            // map and cannot be chosen.
            if (optimalSize != null) {
                optimalSizes.put(s, optimalSize);

                CrashlyticsHelper.log(Log.INFO, LOGTAG, "Best Capturing Image Size: " + s.width + "X" + s.height);
                CrashlyticsHelper.log(Log.INFO, LOGTAG, "Best Preview Image Size: " + optimalSize.width + "X" + optimalSize.height);
            }
        }

        //Sort in descending order
        List<Camera.Size> pictureSizeKeySet = sortByWidthThenHeight(new LinkedList<Camera.Size>(optimalSizes.keySet()), false);

        //Pick the smallest size that is at least 640 wide
        Camera.Size pictureSize = pictureSizeKeySet.get(0);
        // Moving down the descending widths keeps the last one that is at least 640 and stops at
        // the first narrower one. Example: 3000, 1536, 720, 480 picks 720; if every width is below
        // 640, the largest stays chosen.
        for (Camera.Size size : pictureSizeKeySet) {
            if (size.width >= 640) {
                pictureSize = size;
            } else break;
        }
        // The map always has an entry for the chosen key, so the preview is never null here.
        Camera.Size previewSize = optimalSizes.get(pictureSize);

        // A fixed-size two-element list, picture then preview, matching the indexes read in
        // onResume.
        return Arrays.asList(pictureSize, previewSize);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Bitmaps are recycled only here; elsewhere references are just dropped.
        pictureDataArray = null;

        if (scaledBmp != null) {
            scaledBmp.recycle();
            scaledBmp = null;
        }

        if (drw != null) {
            drw.recycle();
            drw = null;
        }
    }

    /**
     * Shutdown the camera and show error message to the user.
     *
     * @param ex the out of memory error that killed the application
     */
    private void fixLowMemoryError(OutOfMemoryError ex) {
        CrashlyticsHelper.log(Log.WARN, LOGTAG, "We have run out of memory while scanning a receipt.", ex);

        // Drops the chunk list and bitmap references so the memory can be collected; stored chunks
        // are lost.
        pictureDataArray = new ArrayList<byte[]>();
        scaledBmp = null;
        drw = null;

        // Nothing in the handler re-enables the buttons, so scanning stays blocked while the error
        // shows.
        disableButtons();

        notificationView.setFinishOnFinished(true);

        notificationView.showError(
                getString(R.string.error_title),
                "There is not enough memory on your device to scan a receipt this long.  Please try to scan the receipt using fewer images.");
    }

    private void disableButtons() {
        btnScan.setEnabled(false);
        btnSubmit.setEnabled(false);
        btnFocus.setEnabled(false);
    }

    private void enableButtons() {
        btnScan.setEnabled(true);
        btnSubmit.setEnabled(true);
        btnFocus.setEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only result code 100 is handled: the "successoffers" list is copied into a new result
        // intent with the same code, and this activity finishes so the result reaches its own
        // caller. Any other code leaves the scan screen open in the single state that
        // launchScanPreview set.
        if (resultCode == 100) {

            @SuppressWarnings("unchecked")
            ArrayList<EvvizoOffer> successOffers = (ArrayList<EvvizoOffer>) data.getExtras().get("successoffers");

            Intent intent = new Intent();
            intent.putExtra("successoffers", successOffers);

            setResult(100, intent);

            finish();
        }
    }

    /**
     * Returns to single-capture mode: it clears chunks, hides submit, shows the guide labels and
     * top bracket that "Top Only" hid, restarts the pulse and re-enables the buttons. leftBracket
     * and rightBracket are never hidden, so they are not touched here.
     */
    private void resetForSingle() {
        resetCameraPreview();

        btnSubmit.setVisibility(View.GONE);

        pictureDataArray = new ArrayList<byte[]>();
        scaledBmp = null;
        drw = null;

        multi = false;
        leftBracketText.setVisibility(View.VISIBLE);
        rightBracketText.setVisibility(View.VISIBLE);
        topBracketText.setVisibility(View.VISIBLE);
        topBracketRight.setVisibility(View.VISIBLE);
        topBracketLeft.setVisibility(View.VISIBLE);
        topBracketCrossbar.setVisibility(View.VISIBLE);
        stopAnimations = false;

        guides.startAnimation(bracketFadeIn);

        // hide image preview
        imgGuide.setVisibility(View.GONE);
        // Removes the fill-after translation so the next capture is shown unshifted.
        imgGuide.clearAnimation();

        enableButtons();
    }

    /**
     * Does nothing without a camera. After starting the preview it selects continuous-picture
     * focus, or auto when that is unsupported, which replaces any mode the focus button set.
     */
    private void resetCameraPreview() {
        if (camera != null) {
            preview.startPreview();

            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "preview started, Focus mode has been set to " +
                    camera.getParameters().getFocusMode());
            Parameters par = camera.getParameters();

            final String focusMode = getOptimalFocusMode(par);
            trySetFocusMode(par, focusMode);
            camera.setParameters(par);
        }
    }

    /**
     * this is the display dialog that displays upon image capture.
     * This gives the user a choice of either submitting a one image receipt
     * or a more than one image receipt.
     *
     * @param title   String the title of the alert dialog box
     * @param message String the message to tell the user what they are viewing and how to proceed
     * @param data    data of the picture
     * @param camera  The active camera that has already taken the picture
     */

    public final void showDialog(String title, CharSequence message,
                                 final byte[] data, Camera camera) {

        // The two buttons either submit this shot alone or start multi-chunk mode; dismissing the
        // dialog calls resetForSingle, so the shot is discarded.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        if (title != null) {
            builder.setTitle(title);
        }

        builder.setMessage(message);

        builder.setPositiveButton("Whole Receipt",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Image data size: " + data.length);

                        try {
                            // Decodes the raw bytes again instead of reusing drw and applies the
                            // same rotation, so the submitted bitmap matches the one shown.
                            scaledBmp = BitmapFactory.decodeStream(
                                    new ByteArrayInputStream(data), null,
                                    new Options());

                            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "original image size: " + scaledBmp.getWidth()
                                    + "x"
                                    + scaledBmp.getHeight());

                            if (displayRotation != 0) {
                                scaledBmp = rotateImage(scaledBmp, displayRotation);
                            }

                            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Compressing image");

                            // Passes a chunk count of 1 to the preview screen.
                            launchScanPreview(scaledBmp, 1);
                        } catch (OutOfMemoryError e) {
                            fixLowMemoryError(e);
                        }

                        CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Picture was taken");

                        // launchScanPreview sets the camera to null when it completes, so this
                        // stopPreview runs only if launching ended early, such as on an
                        // out-of-memory error.
                        if (null != ReceiptScan.this.camera)
                            preview.stopPreview();
                    }
                });

        builder.setNegativeButton("Top Only",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Switches to multi mode: submit appears, the guide labels and top bracket
                        // are hidden, and drw, already rotated by the callback, becomes chunk 0.
                        btnSubmit.setVisibility(View.VISIBLE);
                        leftBracketText.setVisibility(View.GONE);
                        rightBracketText.setVisibility(View.GONE);
                        topBracketText.setVisibility(View.GONE);
                        topBracketRight.setVisibility(View.GONE);
                        topBracketLeft.setVisibility(View.GONE);
                        topBracketCrossbar.setVisibility(View.GONE);
                        multi = true;

                        try {

                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            drw.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                            pictureDataArray.add(stream.toByteArray());

                            // this is a magic number based off of the desired size not correct size.
                            int magicHardCodedViewHeight = DisplayUtils.convertDpToPixel(30);

                            // Same scaled height minus 30 dp as in the capture callback, so the
                            // first chunk shifts exactly as later ones do.
                            int amountToTranslate = ((drw.getHeight() * preview.getWidth() / drw.getWidth()) - magicHardCodedViewHeight);

                            TranslateAnimation anim = new TranslateAnimation(0,0,0,-(amountToTranslate));
                            anim.setDuration(1000);
                            anim.setFillAfter(true);
                            anim.setAnimationListener(new AnimationAdapter() {

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    stopAnimations = false;
                                    topBracketCrossbar.startAnimation(
                                            bracketFade_out);
                                    topBracketLeft.startAnimation(
                                            bracketFade_out);
                                    topBracketRight.startAnimation(
                                            bracketFade_out);
                                    leftBracket.startAnimation(
                                            bracketFade_out);
                                    rightBracket.startAnimation(
                                            bracketFade_out);
                                }
                            });

                            imgGuide.startAnimation(anim);
                            txtNextImage.setVisibility(View.VISIBLE);

                            slideDown.setAnimationListener(new AnimationAdapter() {

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    txtNextImage.setVisibility(View.GONE);
                                }
                            });
                            slideUp.setAnimationListener(new AnimationAdapter() {

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    slideDown.setStartOffset(4000);
                                    txtNextImage.startAnimation(slideDown);
                                }
                            });

                            txtNextImage.startAnimation(slideUp);

                            enableButtons();
                            resetCameraPreview();
                        } catch (OutOfMemoryError e) {
                            fixLowMemoryError(e);
                        }
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                resetForSingle();
            }
        });

        builder.show();
        // Set only after show() returns, which pauses the bracket pulse and the level check until
        // one of the dialog paths clears the flag again.
        stopAnimations = true;
    }

    /**
     * Switches the overlay, its text and the three label colors together, so the warning state and
     * the label color always agree.
     */
    private void triggerLevelWarning(boolean show) {
        levelOverlay.setVisibility(show ? View.VISIBLE : View.GONE);

        leftBracketText.setTextColor(show ? RED_COLOR : GREEN_COLOR);
        rightBracketText.setTextColor(show ? RED_COLOR : GREEN_COLOR);
        topBracketText.setTextColor(show ? RED_COLOR : GREEN_COLOR);

        levelOverlayText.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns a new bitmap drawn through a rotation matrix with filtering, and src itself is not
     * recycled. At 90 or 270 degrees the sides swap, e.g. 1440x1080 becomes 1080x1440.
     */
    public static Bitmap rotateImage(Bitmap src, int degree) {

        // input the image into a matrix object
        int w = src.getWidth();
        int h = src.getHeight();
        Matrix matrix = new Matrix();
        // rotate the Bitmap
        matrix.postRotate(degree);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(src, 0, 0, w, h, matrix,
                true);

        return resizedBitmap;
    }

    /**
     * This function sends the image bitmap data
     * to the image preview page.
     */
    private void launchScanPreview(Bitmap bmp, int size) {

        // Disables the buttons first so no second submit or capture can start while the image is
        // written out.
        disableButtons();
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 75, bs);

        // Writes the bitmap to a file named "temp.jpg", and that file is what the preview screen
        // gets.
        File imageFile = DisplayUtils.saveImageToFile(this, notificationView, bmp, "temp.jpg");

        // Request code 0; onActivityResult reacts only to the result code, not the request code.
        startActivityForResult(ReceiptPreview.newIntent(this, imageFile, size), 0);

        preview.stopPreviewAndFreeCamera();
        // Frees the camera and nulls it, so returning to this screen opens a new camera in
        // onResume; resetForSingle then leaves a clean single-shot state behind.
        camera = null;
        resetForSingle();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The first two rotation-vector values are compared raw with the radian threshold.
        // Example: 0.05 and 0.12 give 0.12 > 0.0873, so the warning is shown.
        float roll = event.values[0];
        float pitch = event.values[1];

        // While a dialog is open, events are ignored and the warning keeps whatever state it had.
        if(!stopAnimations) {
            if (( -LEVEL_THRESHOLD_RADIANS <= roll && roll  <= LEVEL_THRESHOLD_RADIANS )  && ( -LEVEL_THRESHOLD_RADIANS <= pitch && pitch  <= LEVEL_THRESHOLD_RADIANS ) ) {
                if (levelWarningVisible) {
                    levelWarningVisible = false;
                    triggerLevelWarning(false);
                }
            } else {
                if (!levelWarningVisible) {
                    levelWarningVisible = true;
                    triggerLevelWarning(true);
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

}
