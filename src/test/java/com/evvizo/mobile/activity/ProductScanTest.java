/*
 * Tests a SCAN question end to end under Robolectric. A back camera is registered and the
 * engagement is opened through PlayEngagementTest.openEngagement. The BarcodeScan screen's preview
 * surface is then created by hand so the camera starts previewing. Frames are pushed straight into
 * the camera's preview callback: a blank frame must leave the scanner on screen, and a frame
 * painted with an EAN-13 barcode must end the scan and post the code to the stub server as the
 * answer.
 */
package com.evvizo.mobile.activity;

import static com.evvizo.mobile.activity.BrowseChannelsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.FrameLayout;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;
import com.evvizo.mobile.subview.CameraPreview;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

import stubserver.StubServer;

/** A SCAN question opens the scanner; the barcode a camera frame shows is posted as the answer. */
public class ProductScanTest extends AppTest {

    /**
     * The thirteen digits drawn into the frame and expected back as the posted answerText.
     */
    private static final String CODE = "4006381333931";

    @Test
    public void frameWithTheProductBarcodeAnswersTheScanQuestion() throws Exception {
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers a back-facing camera at index 0 with Robolectric's camera shadow, so camera
        // lookups made by the scanner find one.
        ShadowCamera.addCameraInfo(0, back);
        AppHost.locate(44.9778, -93.265, 20);
        final AppHost host = PlayEngagementTest.openEngagement(server, "Snacks", "Crunch Crackers");
        host.tap("Crunch Crackers").until(() -> shows(host, "Begin"), 10000).tap("Begin");
        final BarcodeScan scan = host.until(BarcodeScan.class, 10000);
        host.find("Scan the barcode on a box of Crunch Crackers");

        // The window gives the preview its surface, as the device does once it is laid out.
        final ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
                (CameraPreview) ((FrameLayout) scan.findViewById(R.id.cameraPreview)).getChildAt(0)).getFakeSurfaceHolder();
        // Every registered callback gets surfaceCreated, then a 480x640 surfaceChanged follows, as
        // a laid-out window would do; the camera is read from the screen only after both have run.
        for (final SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.OPAQUE, 480, 640);
        // mCamera is private in BarcodeScan, so reflection reaches the camera the screen opened;
        // its preview size sets the frame dimensions used below.
        final Field field = BarcodeScan.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        final Camera camera = (Camera) field.get(scan);
        final Camera.Size size = camera.getParameters().getPreviewSize();

        // A frame of a plain surface: nothing is read, the scanner keeps scanning.
        final byte[] frame = new byte[size.width * size.height * 3 / 2];
        // width*height*3/2 is the size of a YUV 4:2:0 frame, whose first width*height bytes are
        // the grey plane; for a 640x480 preview that is 460800 bytes. Filling it all with 0xC0
        // gives one flat grey with no bars to read.
        Arrays.fill(frame, (byte) 0xC0);
        shadowOf(camera).invokePreviewCallback(frame);
        host.run(200);
        // The scan screen is still current, so a frame without a code did not finish the scan.
        assertEquals(scan, host.current());

        // A frame holding the product's EAN-13 barcode (Y800: one grey byte a pixel, black 0).
        final BitMatrix bars = new EAN13Writer().encode(CODE, BarcodeFormat.EAN_13, size.width - 40, size.height / 2);
        // Copies the bars into the grey plane with a 20-pixel left margin, starting a quarter of
        // the height down; with width-40 and height/2 as the drawn size the code sits centred. Set
        // bits become 0 (black) and clear bits 0xFF (white).
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                frame[(y + size.height / 4) * size.width + x + 20] = bars.get(x, y) ? 0 : (byte) 0xFF;
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        host.until(() -> shows(host, "Collect"), 10000);
        // Takes the first request the stub server received on engagement 503's play path; get()
        // throws if the answer was never posted.
        final StubServer.Request answer = server.received.stream()
                .filter(r -> r.path.startsWith("/ws/engagement/503/play/")).findFirst().get();
        assertEquals(CODE, answer.json().get("answerText").getAsString());
    }
}
