package com.evvizo.mobile.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvizo.host.AppHost;
import com.evvizo.mobile.R;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

/** The steps the offer tests share: the device's place, the seeded user, the ways to the offer screens. */
final class OfferSteps {

    static final int FRESH_ROAST = 301;
    static final int SPARKLE = 302;

    private OfferSteps() {
    }

    /** The device has a GPS fix here. */
    static void deviceAt(final double latitude, final double longitude) {
        final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        final Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(20);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
    }

    static State.Account pat(final StubServer server) {
        return server.state.accountByEmail("pat@example.com");
    }

    /** Pat reserved the offer earlier; it has this long left. */
    static void reserved(final StubServer server, final int offer, final long millisLeft) {
        server.state.offers.reservationsOf(pat(server)).put(offer, System.currentTimeMillis() + millisLeft);
    }

    /** Pat starts the app, signed in, on a device in Uptown Minneapolis. */
    static AppHost launch(final StubServer server) {
        deviceAt(44.9500, -93.2900);
        final AppHost host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000);
        return host;
    }

    /** From the start: the side menu, its Shopping List. */
    static AppHost shoppingList(final StubServer server) {
        final AppHost host = launch(server);
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500);
        press(host.find("Shopping List"));
        host.until(() -> top(host) instanceof ShoppingList && AppHost.dialog() != null, 20000);
        return host;
    }

    /** On the main screen: the offer's tile in the root channel (it shows the payout). */
    static OfferDetails offerFromChannel(final AppHost host) {
        host.until(() -> shows(host, "$1"), 20000);
        press(host.find("$1"));
        // Its toolbar shows the brand once the screen is laid out.
        host.until(() -> top(host) instanceof OfferDetails && shows(host, "Fresh Roast"), 10000);
        return (OfferDetails) top(host);
    }

    /** Whether the screen (or its dialog) shows the text now. */
    static boolean shows(final AppHost host, final String text) {
        try {
            return host.find(text) != null;
        } catch (final AssertionError notShown) {
            return false;
        }
    }

    static Fragment top(final AppHost host) {
        return host.current() instanceof EvvizoMainActivity ? ((EvvizoMainActivity) host.current()).getTopFragment() : null;
    }

    /** A finger on the view: the tap goes to the nearest clickable view that holds it. */
    static void press(final View view) {
        View target = view;
        while (!target.isClickable()) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** The texts a part of the screen shows, in order. */
    static List<String> texts(final View view) {
        final List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }
}
