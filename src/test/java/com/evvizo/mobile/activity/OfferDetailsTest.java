/*
 * Opens the Fresh Roast offer from the root channel and follows its reservation against the stub
 * server. The first test, with environment id 3 saved before a restart, reserves, reads the
 * countdown, flips to the terms and back, then cancels with a two-finger turn sending a single
 * DELETE. The second preloads a reservation with 10 seconds left and expects Reserve to show that
 * countdown until it expires, sending one POST. The third preloads an hour, keeps the default
 * environment, and expects the same turn to send no request. turn and fingers build the two-finger
 * gesture from raw MotionEvents.
 */
package com.evvizo.mobile.activity;

import static com.evvizo.mobile.activity.OfferSteps.FRESH_ROAST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppProcess;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.AppPreferences;

import org.junit.Test;

/** An offer tile opens the offer; reserve it, read its terms, cancel it by turning the picture. */
public class OfferDetailsTest extends AppTest {

    /**
     * Requests are told apart by HTTP method on this one path: POST to reserve, DELETE to cancel.
     */
    private static final String RESERVATION = "/json/offer/" + FRESH_ROAST + "/reservation";

    @Test
    public void reserveCountsDownFlipsToTermsAndTurningCancelsOutsideProduction() {
        // The environment is saved before the restart so the next start reads it.
        AppPreferences.getAppPreferences().saveEnvironmentId(3);
        AppProcess.restart();
        final AppHost host = OfferSteps.launch(server);
        final OfferDetails details = OfferSteps.offerFromChannel(host);
        // Viewing the offer is told to the server.
        host.until(() -> server.state.offers.events.containsKey(FRESH_ROAST), 5000);

        // The countdown must first read 1h 29m, so the reservation time comes from the server.
        host.tap("Reserve");
        // The server keeps a reservation 90 minutes.
        host.until(() -> "1h 29m".contentEquals(details.txtTimeLeft.getText()), 10000);
        // The time left is drawn whole beside the List and Scan Receipt buttons.
        host.run(500);
        // run(500) lets layout finish, then the width must fit the measured text plus padding, so
        // the countdown is not clipped.
        assertTrue(details.txtTimeLeft.isShown());
        assertTrue(details.txtTimeLeft.getWidth() >= details.txtTimeLeft.getPaint().measureText("1h 29m")
                + details.txtTimeLeft.getTotalPaddingLeft() + details.txtTimeLeft.getTotalPaddingRight());
        // The reservation must also exist on the server, not only on screen.
        assertTrue(server.state.offers.reservationsOf(OfferSteps.pat(server)).containsKey(FRESH_ROAST));

        // The card flips in one second; its controls wait for the flip.
        host.tap("Details").run(1500);
        host.find("Offer Details");
        host.find("One per receipt while the reservation lasts.");
        host.tap("Done");
        host.run(1500);
        // texts collects only visible views, so after Done and the flip back the terms must be
        // gone from view.
        assertFalse(OfferSteps.texts(details.getView()).contains("One per receipt while the reservation lasts."));

        // A 270° turn sends 18 move events in 15° steps.
        turn(details.imgBackground, 270);
        host.until(() -> "This reservation was cancelled.".contentEquals(details.txtTimeLeft.getText()), 10000);
        assertFalse(server.state.offers.reservationsOf(OfferSteps.pat(server)).containsKey(FRESH_ROAST));
        // Reserve shows again once the cancel is done.
        host.until(() -> host.shows("Reserve"), 5000);
        // One turn, one cancel.
        host.run(1000);
        // run(1000) leaves time for any extra request. The whole turn must still produce exactly
        // one DELETE.
        assertEquals(1, server.requestsTo(RESERVATION).stream().filter(r -> r.method.equals("DELETE")).count());
    }

    @Test
    public void reservingWhatIsAlreadyReservedShowsThatReservationUntilItExpires() {
        final AppHost host = OfferSteps.launch(server);
        final OfferDetails details = OfferSteps.offerFromChannel(host);
        // Meanwhile Pat reserved it on another device.
        OfferSteps.reserved(server, FRESH_ROAST, 10000);

        host.tap("Reserve");
        // With 10 seconds left the countdown shows seconds only, such as "9s", so the existing
        // reservation is displayed.
        host.until(() -> details.txtTimeLeft.getText().toString().matches("\\d+s"), 10000);
        // The 30-second wait covers the remaining 10 seconds plus the time to show the expired
        // text.
        host.until(() -> "This reservation has expired.".contentEquals(details.txtTimeLeft.getText()), 30000);
        // Exactly one POST means the app did not reserve again on its own.
        assertEquals(1, server.requestsTo(RESERVATION).stream().filter(r -> r.method.equals("POST")).count());
    }

    @Test
    public void inProductionTurningKeepsTheReservation() {
        // An hour remains, so the countdown shows minutes and seconds, such as "59m 59s".
        OfferSteps.reserved(server, FRESH_ROAST, 3600000);
        final AppHost host = OfferSteps.launch(server);
        final OfferDetails details = OfferSteps.offerFromChannel(host);
        host.until(() -> details.txtTimeLeft.getText().toString().matches("\\d+m \\d+s"), 10000);

        // 195° gives 13 move events, enough for the cancel in the first test, yet here no
        // reservation request may follow.
        turn(details.imgBackground, 195);
        host.run(1000);
        // No request of any method reaches the reservation path.
        assertTrue(server.requestsTo(RESERVATION).isEmpty());
        host.find("Scan Receipt");
    }

    /** Two fingers on the view turn clockwise by the given degrees, 15 at a time. */
    private static void turn(final View view, final int degrees) {
        // The first finger goes down alone with one pointer. The second uses ACTION_POINTER_DOWN
        // with pointer index 1 shifted into the action. Moves run from 15° up to the largest
        // multiple of 15 not above degrees, so 200 would move to 195 while both lift events use
        // the full 200.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1, 0));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 0));
        for (int turned = 15; turned <= degrees; turned += 15) {
            view.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 2, turned));
        }
        // The second finger, index 1, lifts first. ACTION_UP then carries only the first finger at
        // index 0.
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, degrees));
        view.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 1, degrees));
    }

    /** Fingers on a line through (200, 300), turned by the degrees. */
    private static MotionEvent fingers(final int action, final int count, final double degrees) {
        // Pointer ids match array indices, and every pointer is a finger with pressure and size 1.
        final MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        final MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // The fingers sit 80 px on either side of (200, 300). At 0° they are at (120, 300) and
            // (280, 300); at 90° they are at (200, 220) and (200, 380). Screen y grows downward,
            // so a growing angle turns clockwise on screen.
            final double side = i == 0 ? -80 : 80;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = (float) (200 + side * Math.cos(Math.toRadians(degrees)));
            coords[i].y = (float) (300 + side * Math.sin(Math.toRadians(degrees)));
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Down and event times are both 0, and meta state, button state, device, edge flags,
        // source and flags are all 0. x and y precision are 1.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
