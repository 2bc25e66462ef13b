/*
 * Checks the shopping list's tabs against stub server state. The first test reserves one offer for
 * 90 minutes and marks another redeemed. It then reads each tab's text through tab and
 * OfferSteps.texts, so that each offer appears only in its own tab and the reserved row shows its
 * expiry date. Opening that row must show the time left. The second test empties the server's
 * offers and checks that the spinner goes away and the reserved tab shows the no-reservations
 * message.
 */
package com.evvizo.mobile.activity;

import static com.evvizo.mobile.activity.OfferSteps.FRESH_ROAST;
import static com.evvizo.mobile.activity.OfferSteps.SPARKLE;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.format.DateFormat;
import android.view.View;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.Date;
import java.util.List;

/** The side menu's Shopping List shows reserved and pending offers; a row opens the offer. */
public class ShoppingListTest extends AppTest {

    @Test
    public void reservedAndPendingOffersInTheirTabsAndARowOpensTheOffer() {
        OfferSteps.reserved(server, FRESH_ROAST, 90 * 60000);
        // An offer the account has redeemed is expected in the Pending tab, not in Reserved.
        server.state.offers.redeemedBy(OfferSteps.pat(server)).add(SPARKLE);
        final AppHost host = OfferSteps.shoppingList(server);
        // The first visit explains the list.
        host.find("Your Shopping List");
        host.tap("Continue");

        final ShoppingList list = (ShoppingList) OfferSteps.top(host);
        host.until(() -> OfferSteps.texts(tab(list, ShoppingListTab.ShoppingListTabType.PENDING_TAB))
                .contains("Sparkle Soda 6-pack"), 20000);
        final List<String> reserved = OfferSteps.texts(tab(list, ShoppingListTab.ShoppingListTabType.RESERVED_TAB));
        assertTrue(reserved.toString(), reserved.contains("Fresh Roast Coffee"));
        final long expiry = server.state.offers.reservationsOf(OfferSteps.pat(server)).get(FRESH_ROAST);
        // The expected date is the server's stored expiry formatted MM/dd/yy, so the check holds
        // on any day the test runs.
        assertTrue(reserved.contains("Expires " + DateFormat.format("MM/dd/yy", new Date(expiry))));
        assertFalse(reserved.contains("Sparkle Soda 6-pack"));
        assertFalse(OfferSteps.texts(tab(list, ShoppingListTab.ShoppingListTabType.PENDING_TAB)).contains("Fresh Roast Coffee"));

        host.tap("Fresh Roast Coffee");
        host.until(() -> OfferSteps.top(host) instanceof OfferDetails && host.shows("Fresh Roast"), 10000);
        final OfferDetails details = (OfferDetails) OfferSteps.top(host);
        // Waits until the 90-minute reservation's remaining time reads 1h 29m in the offer
        // details.
        host.until(() -> "1h 29m".contentEquals(details.txtTimeLeft.getText()), 10000);
    }

    @Test
    public void withNoOffersTheListSaysSoAndStopsLoading() {
        final AppHost host = OfferSteps.launch(server);
        // JsonObject.add replaces the offers member with an empty object, so after launch the list
        // loads with nothing reserved or pending.
        server.state.data.add("offers", new JsonObject());
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500);
        host.tap("Shopping List");
        // The list opens with a dialog on top; Continue dismisses it before the tabs are read.
        host.until(() -> OfferSteps.top(host) instanceof ShoppingList && AppHost.dialog() != null, 20000);
        host.tap("Continue");

        final ShoppingList list = (ShoppingList) OfferSteps.top(host);
        final View spinner = list.getView().findViewById(R.id.spinner_container);
        host.until(() -> spinner.getVisibility() == View.GONE, 20000);
        assertTrue(OfferSteps.texts(tab(list, ShoppingListTab.ShoppingListTabType.RESERVED_TAB))
                .contains(list.getString(R.string.sorry_you_dont_have_any_reserved_promotions)));
    }

    /**
     * Returns the root view of the adapter's fragment for the given tab type, which is what
     * OfferSteps.texts reads.
     */
    private static View tab(final ShoppingList list, final ShoppingListTab.ShoppingListTabType type) {
        return list.shoppingListAdapter.getFragment(type).getView();
    }
}
