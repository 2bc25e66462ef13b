package com.evvizo.mobile.activity;

import static org.junit.Assert.assertTrue;

import android.hardware.Camera;

import com.digimarc.dms.DMSManager;
import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

/** The side menu's Scan Print Ad reads a print ad's watermark and opens what the ad leads to. */
public class PrintAdScanTest extends AppTest {

    private AppHost host;

    /** Pat, signed in on a device with a back camera, opens the scanner from the side menu. */
    @Before
    public void openScanner() {
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        host = OfferSteps.launch(server);
        host.until(() -> host.shows("Sunny Orange Juice"), 20000);
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500).tap("Scan Print Ad");
        host.until(() -> OfferSteps.top(host) instanceof DigimarcScan, 10000);
    }

    @Test
    public void printAdOpensTheOfferItLeadsTo() {
        assertTrue(DMSManager.getInstance().presentPayload("5E7A0C02"));
        host.until(() -> OfferSteps.top(host) instanceof OfferDetails && host.shows("Sparkle"), 20000);
        host.find("Cash back on a Sparkle Soda 6-pack");
    }

    @Test
    public void unknownPrintAdIsNotRecognisedAndOkGoesHome() {
        assertTrue(DMSManager.getInstance().presentPayload("0BADC0DE"));
        host.until(() -> host.shows("No content was found for this ad."), 20000);
        host.tap("OK");
        host.until(() -> OfferSteps.top(host) instanceof Channel && host.shows("Sunny Orange Juice"), 10000);
    }
}
