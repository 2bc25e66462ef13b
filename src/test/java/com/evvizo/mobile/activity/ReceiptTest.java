/*
 * Covers redeeming reserved offers with a receipt photo: the shopping list leads through the
 * receipt scanner, its preview, the retailer list and the offer selection, with ReceiptCamera
 * supplying the picture. The @Before step registers a back camera, stores a plain white JPEG as
 * ReceiptCamera.picture and reserves two offers. toOffersBoughtAtLakeside walks both tests to
 * SelectOffers. One test checks that an expired reservation is reported and a valid one pays out
 * and moves to Pending; the other checks that a reservation removed on the server is refused with
 * the balance unchanged.
 */
package com.evvizo.mobile.activity;

import static com.evvizo.mobile.activity.OfferSteps.FRESH_ROAST;
import static com.evvizo.mobile.activity.OfferSteps.SPARKLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;
import com.evvizo.mobile.subview.ScanPreview;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * From the shopping list, a picture of the receipt, the store, the offers bought there; the
 * receipt is uploaded, the offers redeemed and moved to Pending.
 */
@Config(shadows = ReceiptCamera.class)
public class ReceiptTest extends AppTest {

    /**
     * The account's balance before any redemption; comparing the server's balance with it shows
     * whether a payout happened.
     */
    private static final long PAT_BALANCE = 1250000;

    @Before
    public void backCameraFacingAReceiptAndTwoReservations() {
        final Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // A white 480x640 bitmap compressed to JPEG at quality 90; ReceiptCamera hands these bytes
        // to any jpeg callback, so the receipt preview has an image to show.
        final Bitmap receipt = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        receipt.eraseColor(Color.WHITE);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        receipt.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ReceiptCamera.picture = jpeg.toByteArray();
        // 90 * 60000 ms is 90 minutes, so both reservations outlast the flow.
        OfferSteps.reserved(server, FRESH_ROAST, 90 * 60000);
        OfferSteps.reserved(server, SPARKLE, 90 * 60000);
    }

    @Test
    public void redeemedOffersArePaidAndMoveToPending() {
        final AppHost host = OfferSteps.shoppingList(server);
        toOffersBoughtAtLakeside(host);
        // Nothing chosen: the screen does not finish.
        assertFalse(host.find("Finish").isEnabled());

        // The Sparkle reservation ran out meanwhile.
        OfferSteps.reserved(server, SPARKLE, -1);
        host.tap("Sparkle Soda 6-pack");
        host.tap("Finish");
        host.until(() -> host.shows("Some of your offers have expired."), 10000);
        // The expiry error left the server balance as it was, so nothing was redeemed.
        assertEquals(PAT_BALANCE, OfferSteps.pat(server).balance);

        host.tap("Sparkle Soda 6-pack");
        host.tap("Fresh Roast Coffee");
        host.tap("Finish");
        host.until(SubmitOffer.class, 10000);
        host.tap("Done");
        host.until(() -> OfferSteps.top(host) instanceof ShoppingList, 10000);
        final ShoppingList list = (ShoppingList) OfferSteps.top(host);
        // Waits until the root view of the Pending tab's fragment, taken from the list's adapter,
        // lists Fresh Roast Coffee.
        host.until(() -> OfferSteps.texts(list.shoppingListAdapter.getFragment(ShoppingListTab.ShoppingListTabType.PENDING_TAB)
                .getView()).contains("Fresh Roast Coffee"), 10000);
        // Redeeming Fresh Roast credits 100000 to the balance on the server.
        assertEquals(PAT_BALANCE + 100000, OfferSteps.pat(server).balance);
        assertTrue(server.state.offers.redeemedBy(OfferSteps.pat(server)).contains(FRESH_ROAST));
    }

    @Test
    public void anOfferNoLongerReservedComesBackAsAnError() {
        final AppHost host = OfferSteps.shoppingList(server);
        final SelectOffers select = toOffersBoughtAtLakeside(host);
        // Cancelled on another device meanwhile.
        server.state.offers.reservationsOf(OfferSteps.pat(server)).remove(FRESH_ROAST);

        // With the reservation gone the submission fails: the error shows, Finish stays enabled
        // for another try, and the balance is untouched.
        host.tap("Fresh Roast Coffee");
        host.tap("Finish");
        host.until(() -> host.shows("Your offers could not be submitted. Please try again."), 10000);
        assertTrue(select.btnFinish.isEnabled());
        assertEquals(PAT_BALANCE, OfferSteps.pat(server).balance);
    }

    /** Scan Receipt, the picture, its preview, the store Lakeside Grocers; the receipt is uploaded. */
    private static SelectOffers toOffersBoughtAtLakeside(final AppHost host) {
        // Continue dismisses the shopping list's first-visit explanation before Scan Receipt can
        // be reached.
        host.tap("Continue");
        host.until(() -> host.shows("Scan Receipt"), 20000);
        host.tap("Scan Receipt");
        final ReceiptScan scan = host.until(ReceiptScan.class, 5000);
        host.tap("Continue");
        final ScanPreview preview = (ScanPreview) scan.findViewById(R.id.camera_preview);
        // The fake holder's callbacks get surfaceCreated with the preview's own holder, standing
        // in for the window creating the surface; the assertSame then shows the camera was given
        // that holder through ReceiptCamera.setPreviewDisplay.
        for (final SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        assertSame(preview.getHolder(), ReceiptCamera.previewOn);
        // The scan button is clicked directly; ReceiptCamera.takePicture answers with the stored
        // JPEG, and Whole Receipt is then chosen.
        scan.findViewById(R.id.btnScan).performClick();
        host.tap("Whole Receipt");

        final ReceiptPreview receipt = host.until(ReceiptPreview.class, 5000);
        assertNotNull(((ImageView) receipt.findViewById(R.id.receipt_preview_image)).getDrawable());
        host.tap("Continue");

        host.until(Retailers.class, 5000);
        host.tap("Continue");
        host.until(() -> host.shows("Lakeside Grocers"), 10000);
        host.find("Corner Market");
        host.tap("Lakeside Grocers");

        final SelectOffers select = host.until(SelectOffers.class, 5000);
        host.tap("Continue");
        // Returns only once imageLocation is set, the sign that the upload named in the javadoc
        // has finished, so the callers' Finish taps run after it.
        host.until(() -> select.imageLocation != null, 10000);
        return select;
    }
}
