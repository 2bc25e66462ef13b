/*
 * Tests both ways a session ends. openMenuSignedIn launches signed in, waits until the menu button
 * has a click listener, opens the side menu and lets it settle. The first test cancels, then
 * confirms Sign Out, and expects the login state, refresh token and cookie store to be cleared.
 * The second invalidates the server's tokens, opens a form through the debug WebForms screen, and
 * expects the ErrorDialog's OK to sign out.
 */
package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.R;
import com.evvizo.mobile.dialog.ErrorDialog;

import org.junit.Test;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;

import stubserver.StubServer;

/** The side menu's Sign Out ends the session after a confirmation; an ended session signs out too. */
public class SignOutTest extends AppTest {

    private AppHost openMenuSignedIn() {
        final AppHost host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000);
        // A click before the listener is attached would do nothing, so the test waits for one.
        host.until(() -> host.current().findViewById(R.id.lefttButtonContainer).hasOnClickListeners(), 20000);
        host.current().findViewById(R.id.lefttButtonContainer).performClick();
        // Half a second lets the menu finish opening before an item is tapped.
        host.run(500);
        return host;
    }

    @Test
    public void signOutAsksThenClearsTheSessionAndShowsFirstChoice() {
        final AppHost host = openMenuSignedIn();
        host.tap("Sign Out");
        // Cancel keeps the session: the main screen stays and the user is still logged in.
        host.tap("Cancel");
        assertTrue(host.current() instanceof EvvizoMainActivity);
        assertTrue(EvvizoCore.getInstance().isUserLoggedIn());

        final CookieManager cookies = (CookieManager) CookieHandler.getDefault();
        // Adds a session cookie for the stub server so its removal on sign-out can be checked.
        cookies.getCookieStore().add(URI.create("http://localhost:" + StubServer.DEFAULT_PORT + "/"), new HttpCookie("session", "pat"));
        host.tap("Sign Out");
        host.tap("Continue");
        host.until(EvvizoFirstChoice.class, 20000);
        assertFalse(EvvizoCore.getInstance().isUserLoggedIn());
        assertEquals("", EvvizoCore.getInstance().getRefreshToken());
        assertTrue(cookies.getCookieStore().getCookies().isEmpty());
    }

    @Test
    public void sessionEndedOnTheServerShowsTheExpiredDialogWhichSignsOut() {
        // Debug mode and the managed form entry enable the WebForms screen opened below and its
        // Sign in entry.
        AppPreferences.getAppPreferences().saveDebugMode(true);
        AppPreferences.getAppPreferences().setManagedDynamicFormsData("Sign in|login|true");
        final AppHost host = openMenuSignedIn();
        host.tap("WebForms").until(WebFormsManagerActivity.class, 20000);
        // Refresh and access tokens are both invalidated on the server, so the next authenticated
        // request cannot be renewed and the app reports the session as ended.
        server.state.refreshTokens.clear();
        server.state.expireAccessTokens();

        host.tap("Sign in - Flow").until(() -> AppHost.dialog() instanceof ErrorDialog, 20000);
        AppHost.dialog().findViewById(R.id.btnOK).performClick();
        host.until(EvvizoFirstChoice.class, 20000);
        assertFalse(EvvizoCore.getInstance().isUserLoggedIn());
        assertEquals("", EvvizoCore.getInstance().getRefreshToken());
    }
}
