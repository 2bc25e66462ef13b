package com.evvizo.mobile.activity;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvizo.host.AppHost;
import com.evvizo.mobile.R;

import java.util.ArrayList;
import java.util.List;

import stubserver.State;
import stubserver.StubServer;

/** The steps the offer tests share: the seeded user, the start, the ways to the offer screens. */
final class OfferSteps {

    static final int FRESH_ROAST = 301;
    static final int SPARKLE = 302;

    private OfferSteps() {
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
        AppHost.locate(44.9500, -93.2900, 20);
        final AppHost host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000);
        return host;
    }

    /** From the start: the side menu, its Shopping List. */
    static AppHost shoppingList(final StubServer server) {
        final AppHost host = launch(server);
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500);
        host.tap("Shopping List");
        host.until(() -> top(host) instanceof ShoppingList && AppHost.dialog() != null, 20000);
        return host;
    }

    /** On the main screen: the offer's tile in the root channel. */
    static OfferDetails offerFromChannel(final AppHost host) {
        host.until(() -> host.shows("Fresh Roast Coffee"), 20000);
        host.tap("Fresh Roast Coffee");
        // Its toolbar shows the brand once the screen is laid out.
        host.until(() -> top(host) instanceof OfferDetails && host.shows("Fresh Roast"), 10000);
        return (OfferDetails) top(host);
    }

    static Fragment top(final AppHost host) {
        return host.current() instanceof EvvizoMainActivity ? ((EvvizoMainActivity) host.current()).getTopFragment() : null;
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
