/*
 * Opens Invite Friends from the side menu, taps each of the four share rows in turn, then checks
 * the share events the stub server recorded and the intents the app sent outside. Each event must
 * name pat's account, and the shares must arrive in tap order.
 */
package com.evvizo.mobile.subview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The side menu's Invite Friends lists the server's shares; each share opens its way and posts its event. */
public class InviteFriendsTest extends AppTest {

    @Test
    public void eachShareOpensItsWayAndPostsItsEvent() {
        final AppHost host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000).findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500).tap("Invite Friends");
        host.until(() -> host.describe().contains("Share by Email"), 20000);

        int events = 0;
        for (final String row : new String[] {"Share on Facebook", "Share on Twitter", "Share on Pinterest",
                "Share by Email"}) {
            // before is the count expected after this tap, 1 to 4, so each wait ends only once
            // this row's event has arrived.
            final int before = ++events;
            host.tap(row).until(() -> server.state.shareEvents.size() == before, 10000);
        }
        final List<String> shared = new ArrayList<>();
        for (final JsonObject event : server.state.shareEvents) {
            assertEquals(server.state.accountByEmail("pat@example.com").id, event.get("accountId").getAsInt());
            shared.add(event.get("share").getAsString());
        }
        assertEquals(List.of("FACEBOOK", "TWITTER", "PINTEREST", "EMAIL"), shared);

        // Four shares but three outside intents: Facebook adds none, then come Twitter, Pinterest
        // and the email, whose send intent sits in the third intent's EXTRA_INTENT.
        assertEquals(3, host.outside.size());
        final Uri twitter = host.outside.get(0).getData();
        assertEquals("twitter.com", twitter.getHost());
        assertTrue(twitter.getQueryParameter("url").endsWith("/pages/invite?ref=1001"));
        assertEquals("www.pinterest.com", host.outside.get(1).getData().getHost());
        final Intent email = host.outside.get(2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Pat invites you to Evvizo", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("pat@example.com"));
    }
}
