/*
 * Places the device with a 20 m fix, opens the Corner Market check-in engagement, checks in and
 * waits for the $13.50 reward, then taps View. The web view must load the engagement's page, and
 * the stub server must record a callToAction event for engagement 502.
 */
package com.evvizo.mobile.subview;

import static com.evvizo.mobile.activity.BrowseChannelsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;
import com.evvizo.mobile.activity.PlayEngagementTest;
import com.evvizo.mobile.activity.WebViewActivity;
import com.google.gson.JsonObject;

import org.junit.Test;

/** The call to action after a completed engagement opens its page and reports the event. */
public class CallToActionTest extends AppTest {

    @Test
    public void callToActionOpensTheEngagementPageAndPostsTheEvent() {
        AppHost.locate(44.9778, -93.265, 20);
        final AppHost host = PlayEngagementTest.openEngagement(server, "Check in at Corner Market", "Check In");
        host.tap("Check In");
        host.until(() -> shows(host, "$13.50"), 20000);
        // No encore follows a check-in: the call to action does.
        host.until(() -> shows(host, "View"), 20000).tap("View");
        final WebViewActivity page = host.until(WebViewActivity.class, 5000);
        assertEquals("http://localhost:18080/pages/cornerMarket",
                shadowOf((WebView) page.findViewById(R.id.web_view_field)).getLastLoadedUrl());
        // The event may arrive after the page is up, so the test waits up to 5 s for the list to
        // fill before reading its first entry.
        host.until(() -> !server.state.events.isEmpty(), 5000);
        final JsonObject event = server.state.events.get(0);
        assertEquals("callToAction", event.get("eventType").getAsString());
        assertEquals("502", event.get("engagementId").getAsString());
    }
}
