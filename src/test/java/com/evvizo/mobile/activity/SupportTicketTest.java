/*
 * Drives the signed-in app through the side menu to the Support fragment, fills its email and
 * comment fields and taps Submit, then checks both the screen and the ticket the stub server
 * recorded. openSupport must run first in each test, since it sets host and main, which submit and
 * every assertion use.
 */
package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The side menu's Support sends a ticket to the server, shows that it was sent and returns home. */
public class SupportTicketTest extends AppTest {

    private AppHost host;
    private EvvizoMainActivity main;

    private void openSupport() {
        host = AppHost.launchSignedIn(server, "pat@example.com");
        main = host.until(EvvizoMainActivity.class, 20000);
        main.findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500).tap("Support");
        // The fragment arrives after the menu tap, so the test waits up to 5 s for it to top the
        // stack before touching its fields.
        host.until(() -> main.getTopFragment() instanceof SupportTicket, 5000);
    }

    private void submit(final String email, final String comment) {
        ((TextView) main.findViewById(R.id.edtEmailAddress)).setText(email);
        ((TextView) main.findViewById(R.id.edtComments)).setText(comment);
        host.tap("Submit");
    }

    @Test
    public void sentTicketReachesTheServerThenDoneReturnsHome() {
        openSupport();
        assertEquals("pat@example.com", ((TextView) main.findViewById(R.id.edtEmailAddress)).getText().toString());
        submit("pat@example.com", "My payout is missing");
        host.until(() -> host.describe().contains("Your support request has been sent."), 10000);

        assertEquals(1, server.state.supportRequests.size());
        final JsonObject sent = server.state.supportRequests.get(0);
        assertEquals("pat@example.com", sent.get("email").getAsString());
        // The sent text is the typed comment followed by a newline and a CrashlyticsId line, so
        // only its start is compared.
        assertTrue(sent.get("text").getAsString().startsWith("My payout is missing\nCrashlyticsId: "));
        assertEquals(server.state.accountByEmail("pat@example.com").id, sent.get("accountId").getAsInt());

        host.tap("Done");
        host.until(() -> main.getTopFragment() instanceof Channel, 5000);
    }

    @Test
    public void emailWithoutAtOrEmptyCommentIsRefusedAndNothingSent() {
        openSupport();
        submit("pat.example.com", "My payout is missing");
        host.find("Please enter a valid email address.");
        host.tap("OK");
        submit("pat@example.com", "");
        host.find("Please enter a comment.");
        host.run(500);
        // The 500 ms run gives a stray request time to arrive; the empty list shows that neither
        // refused submit reached the server.
        assertTrue(server.requestsTo("/json/support/request").isEmpty());
    }
}
