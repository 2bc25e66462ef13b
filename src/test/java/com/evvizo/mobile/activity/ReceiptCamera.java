package com.evvizo.mobile.activity;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/** Robolectric's camera pointed at a receipt: the picture it takes is this JPEG. */
@Implements(Camera.class)
public class ReceiptCamera extends ShadowCamera {

    static byte[] picture;
    /** Where the camera last showed its preview. */
    static SurfaceHolder previewOn;

    @Implementation
    @Override
    protected void setPreviewDisplay(final SurfaceHolder holder) {
        super.setPreviewDisplay(holder);
        previewOn = holder;
    }

    @Implementation
    @Override
    protected void takePicture(final Camera.ShutterCallback shutter, final Camera.PictureCallback raw,
            final Camera.PictureCallback jpeg) {
        super.takePicture(shutter, raw, null);
        if (jpeg != null) {
            jpeg.onPictureTaken(picture, null);
        }
    }
}
