/*
 * Runs a FormPoller against the stub server's welcome poll and records each callback, in order, in
 * calls. poll signs pat in by setting the lobby and a user access token, sets pat's setup time a
 * chosen number of milliseconds ahead and starts polling, then pumps the main looper until a
 * success or timeout is recorded. pollsLater then checks that no poll goes out once the poller has
 * stopped.
 */
package com.evvizo.mobile.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.evvizo.host.AppTest;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.model.flow.DynamicFormAction;
import com.evvizo.jingitcore.networking.WebAPICommunicator;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubserver.State;
import stubserver.StubServer;

/** The welcome form's poller stops at the server's SUCCESS, or at its timeout, and says which. */
public class FormPollerTest extends AppTest {

    private final List<String> calls = new ArrayList<>();

    private void poll(final long setupMillis, final long timeoutMillis) throws Exception {
        EvvizoCore.getInstance().setLobby(WebAPICommunicator.getLobby(null).get(10, TimeUnit.SECONDS));
        final State.Account pat = server.state.accountByEmail("pat@example.com");
        // With 500 the setup is done well within the 10 s timeout and success ends polling; with
        // 60000 the 400 ms timeout comes first.
        pat.setupDoneAt = System.currentTimeMillis() + setupMillis;
        EvvizoCore.getInstance().setUserAccessToken(
                server.state.issueTokens(pat, "user").get("access_token").getAsString());
        new FormPoller(Uri.parse("http://localhost:" + StubServer.DEFAULT_PORT + "/forms/welcome/poll"),
                timeoutMillis, 100, DynamicFormAction.AuthenticationType.OAUTH_USER_TOKEN,
                new FormPoller.PollingCallback() {
                    @Override
                    public void onPollingContinue() {
                        calls.add("continue");
                    }

                    @Override
                    public void onPollingSuccess() {
                        calls.add("success");
                    }

                    @Override
                    public void onPollingError(final FormPoller.PollingException exception) {
                        calls.add("error");
                    }

                    @Override
                    public void onPollingTimeout() {
                        calls.add("timeout");
                    }
                }).startPolling();
        final long end = System.currentTimeMillis() + 10000;
        // Robolectric's main looper runs queued work only when idled, so each pass idles it, then
        // sleeps 10 ms to let time pass; the loop gives up after 10 s.
        while (!calls.contains("success") && !calls.contains("timeout") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Polls sent after a while longer: none once the poller has stopped. */
    private int pollsLater() throws InterruptedException {
        final int polls = server.requestsTo("/forms/welcome/poll").size();
        // A difference of 0 after 400 ms and an idle means no poll went out once polling ended.
        Thread.sleep(400);
        shadowOf(Looper.getMainLooper()).idle();
        return server.requestsTo("/forms/welcome/poll").size() - polls;
    }

    @Test
    public void stopsAtSuccess() throws Exception {
        poll(500, 10000);
        assertEquals(0, pollsLater());
        assertTrue(calls.contains("continue"));
        assertEquals("success", calls.get(calls.size() - 1));
        // Success must come last and only once, after at least one continue.
        assertEquals(1, calls.stream().filter("success"::equals).count());
    }

    @Test
    public void stopsAtTimeout() throws Exception {
        poll(60000, 400);
        assertEquals(0, pollsLater());
        assertEquals("timeout", calls.get(calls.size() - 1));
        assertFalse(calls.contains("success"));
    }
}
