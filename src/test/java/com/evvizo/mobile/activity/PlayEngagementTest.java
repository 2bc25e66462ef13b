package com.evvizo.mobile.activity;

import static com.evvizo.mobile.activity.BrowseChannelsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.subview.Video;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import stubserver.StubServer;

/** A STANDARD engagement from its tile to the payout, then its encore; leaving the video ends it. */
public class PlayEngagementTest extends AppTest {

    /**
     * The main screen, then the engagement's details.
     * Frames come on the device's clock, so the payout's animations last as long as on a device.
     */
    public static AppHost openEngagement(final StubServer server, final String tile, final String begin) {
        ShadowChoreographer.setPaused(true);
        final AppHost host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000);
        host.until(() -> shows(host, tile), 20000).tap(tile);
        return host.until(() -> shows(host, begin), 10000);
    }

    @Test
    public void videoQuestionSlideThenPayoutAndEncore() {
        AppHost.locate(44.9778, -93.265, 20);
        final AppHost host = openEngagement(server, "Sunny Orange Juice", "Begin");
        host.tap("Begin").until(Video.class, 10000);
        host.until(() -> shows(host, "What is Sunny squeezed from?"), 20000);
        host.until(() -> shows(host, "Oranges"), 5000).tap("Oranges").tap("Submit");
        host.until(() -> shows(host, "Right! Collect"), 10000).tap("Right! Collect");

        // The confirmation flips the total to the balance the server credited: $12.50 + 50¢.
        host.until(() -> shows(host, "$13"), 20000);
        assertEquals(1300000, server.state.accountByEmail("pat@example.com").balance);
        // Then the encore: the next engagement's details.
        host.until(() -> shows(host, "Crunch Crackers"), 20000);
        assertTrue(host.current(EvvizoMainActivity.class).getTopFragment() instanceof Engagement);
    }

    @Test
    public void leavingTheVideoEndsTheEngagement() {
        AppHost.locate(44.9778, -93.265, 20);
        final AppHost host = openEngagement(server, "Sunny Orange Juice", "Begin");
        host.tap("Begin").until(Video.class, 10000).onBackPressed();
        host.until(EvvizoMainActivity.class, 5000);
        host.until(() -> host.current(EvvizoMainActivity.class).getTopFragment() instanceof Channel, 10000);
        assertEquals(1250000, server.state.accountByEmail("pat@example.com").balance);
    }
}
