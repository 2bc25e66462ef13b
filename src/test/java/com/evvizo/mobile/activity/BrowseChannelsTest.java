/*
 * Launches the app signed in and drives the main screen by the text it shows. One test opens a
 * child channel from a tile, goes back with the nav bar's left button, opens a module from the
 * side menu and returns Home. Another advances the main looper's clock past a minute and expects
 * the root channel to be asked for again with userInitiated=false. A third turns both location
 * providers off, then checks the settings prompt and a channel request sent without a position.
 */
package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import stubserver.StubServer;

/** The main screen shows the root channel's tiles, opens child channels, and keeps them fresh. */
public class BrowseChannelsTest extends AppTest {

    /**
     * Waits for the main activity and then for the root channel's "Sunny Orange Juice" tile, so
     * each test starts with the root tiles drawn.
     */
    private AppHost start() {
        final AppHost host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000);
        return host.until(() -> shows(host, "Sunny Orange Juice"), 20000);
    }

    /**
     * host.find fails with AssertionError when the text is absent. Turning that into false lets
     * this be polled inside until.
     */
    public static boolean shows(final AppHost host, final String text) {
        try {
            return host.find(text) != null;
        } catch (final AssertionError notYet) {
            return false;
        }
    }

    @Test
    public void tilesOpenTheChildChannelAndHomeGoesBack() {
        AppHost.locate(44.9778, -93.265, 20);
        final AppHost host = start();
        assertTrue(shows(host, "Check in at Corner Market"));
        host.tap("Snacks").until(() -> shows(host, "Crunch Crackers"), 20000);
        // The child channel replaces the root tiles instead of adding to them.
        assertFalse(shows(host, "Sunny Orange Juice"));

        // The nav bar's back button, then the side menu: a module, and Home back to the root channel.
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        // The first press of the left button goes back to the root channel.
        host.until(() -> shows(host, "Sunny Orange Juice"), 10000);
        // The second press, now on the root channel, opens the side menu. run(500) lets the menu
        // open before "Support" is tapped.
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500).tap("Support");
        final EvvizoMainActivity main = host.current(EvvizoMainActivity.class);
        // The module counts as opened once it is the main activity's top fragment.
        host.until(() -> main.getTopFragment() instanceof SupportTicket, 10000);
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        host.run(500).tap("Home").until(() -> shows(host, "Sunny Orange Juice"), 10000);
        // After Home the back stack holds a single entry, so visiting the module left nothing
        // stacked.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void channelUpdateServiceAsksTheServerAgain() {
        AppHost.locate(44.9778, -93.265, 20);
        final AppHost host = start();
        final List<StubServer.Request> asked = server.requestsTo("/ws/channel/root");
        // Launch asks for the root channel exactly once, giving a baseline for the timed refresh.
        assertEquals(1, asked.size());

        // A minute on the device's clock: the service's timer asks the channel to update.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // Idling the main looper for 61 seconds moves its clock past one minute, which fires the
        // timer. The new request is sent off the looper, so it is awaited.
        host.until(() -> server.requestsTo("/ws/channel/root").size() == 2, 20000);
        // A request from the timer is marked as not started by the user.
        assertEquals("false", server.requestsTo("/ws/channel/root").get(1).param("userInitiated"));
    }

    @Test
    public void locationOffShowsThePromptThatOpensTheSettings() {
        final LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // Turning off both GPS and network leaves the app with no location source.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        final AppHost host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000);
        // The location prompt is the dialog that appears after the main activity starts.
        host.until(() -> AppHost.dialog() != null, 10000);
        host.find(RuntimeEnvironment.getApplication().getString(R.string.location_disabled_message));

        host.tap(RuntimeEnvironment.getApplication().getString(R.string.location_disabled_yes));
        // Tapping yes must add an entry to host.outside, and the first entry's action is the
        // system location settings screen.
        host.until(() -> !host.outside.isEmpty(), 5000);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, host.outside.get(0).getAction());
        // Without a location the channel is still asked for, with no position.
        host.until(() -> shows(host, "Sunny Orange Juice"), 20000);
        // Without a location the root channel is still requested, with no lat parameter.
        assertEquals(null, server.requestsTo("/ws/channel/root").get(0).param("lat"));
    }
}
