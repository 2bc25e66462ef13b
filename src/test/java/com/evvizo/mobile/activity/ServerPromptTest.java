/*
 * Tests the threshold prompt shown on the main screen for the account used here. prompted()
 * launches signed in and waits for ServerAnnotationPresenter to show the tax-details prompt. One
 * test declines and checks that the server recorded the account in thresholdCancels. The other
 * accepts, fills the flow's text field found through editText, and checks that the root channel
 * was fetched a second time and the tax id was stored.
 */
package com.evvizo.mobile.activity;

import static com.evvizo.mobile.activity.BrowseChannelsTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;

import org.junit.Test;

/** A channel answer with a threshold annotation prompts the user; OK runs its flow, Cancel tells the server. */
public class ServerPromptTest extends AppTest {

    private AppHost prompted() {
        AppHost.locate(44.9778, -93.265, 20);
        final AppHost host = AppHost.launchSignedIn(server, "lee@example.com");
        host.until(ServerAnnotationPresenter.class, 20000);
        host.until(() -> shows(host, "Tax details needed"), 10000);
        host.find("You have earned over $600 this year. Give your tax details to keep earning.");
        return host;
    }

    @Test
    public void cancelIsPostedToTheCancelUrl() {
        final AppHost host = prompted();
        host.tap("Not now").until(EvvizoMainActivity.class, 5000);
        host.until(() -> !server.state.thresholdCancels.isEmpty(), 5000);
        // The first cancel recorded carries this account's id.
        assertEquals(server.state.accountByEmail("lee@example.com").id, (int) server.state.thresholdCancels.get(0));
    }

    @Test
    public void okRunsTheFlowAndTheChannelReloadsWithoutThePrompt() {
        final AppHost host = prompted();
        host.tap("Give details").until(FlowActivity.class, 5000);
        host.until(() -> shows(host, "Your taxpayer number stays private."), 10000);
        // The flow's field is found by walking the window's view tree, not by its label.
        editText(host.current().getWindow().getDecorView()).setText("123456789");
        host.tap("Save").until(EvvizoMainActivity.class, 10000);
        // A second fetch of the root channel shows the channel reloaded after the flow; the later
        // run(500) gives a returning prompt time to take over before the activity check.
        host.until(() -> server.requestsTo("/ws/channel/root").size() == 2, 10000);
        host.until(() -> shows(host, "Sunny Orange Juice"), 10000).run(500);
        assertTrue(host.current() instanceof EvvizoMainActivity);
        assertEquals("123456789", server.state.accountByEmail("lee@example.com").fields.get("taxId").getAsString());
    }

    /**
     * Depth-first search for the first EditText, testing the view itself before its children in
     * index order; a view that is neither an EditText nor a ViewGroup yields null at once, as does
     * a tree with no EditText.
     */
    private static EditText editText(final View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
