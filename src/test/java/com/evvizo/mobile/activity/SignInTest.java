/*
 * Tests the sign-in paths against the stub server. A wrong password shows the server's message on
 * the password field, and the right one reaches the main screen with the profile loaded. A login
 * form with its options removed and an empty object property added leaves the app on the first
 * screen. A stored refresh token skips the form, costing a single token request.
 */
package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.SessionDataManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** "Sign In" runs the login flow to the main screen; a stored refresh token signs in at the start. */
public class SignInTest extends AppTest {

    @Test
    public void wrongPasswordShowsTheServersErrorThenTheRightOneSignsIn() {
        final AppHost host = AppHost.launch();
        host.until(EvvizoFirstChoice.class, 20000);
        host.tap("Sign In").until(FlowActivity.class, 20000);
        host.until(() -> host.shows("Welcome back."), 20000);
        final TextView password = host.find("Password");
        host.type("Email", "pat@example.com").type("Password", "tulip");
        host.tap("Sign In");
        // The error comes back from the server later, so the test waits for it before reading it.
        host.until(() -> password.getError() != null, 20000);
        assertEquals("That password is not right.", password.getError().toString());

        password.setText("sunflower7");
        host.tap("Sign In").until(EvvizoMainActivity.class, 20000);
        assertEquals("Pat", SessionDataManager.getInstance().getProfile().getFirstName());
    }

    @Test
    public void aFormWithoutOptionsOrWithAnEmptyGroupClosesWithoutItsCatalog() {
        final JsonObject login = server.state.data.getAsJsonObject("forms").getAsJsonObject("login");
        // The login form loses its options and gains an object property with no properties of its
        // own.
        login.remove("options");
        login.getAsJsonObject("schema").getAsJsonObject("properties").add("extra", JsonParser.parseString("{\"type\":\"object\"}"));
        final AppHost host = AppHost.launch();
        host.until(EvvizoFirstChoice.class, 20000);
        // Waits for the form request, then runs one more second so the flow can close; the first
        // screen is expected to be current afterwards.
        host.tap("Sign In").until(() -> !server.requestsTo("/forms/login").isEmpty(), 20000).run(1000);
        host.current(EvvizoFirstChoice.class);
    }

    @Test
    public void storedRefreshTokenGoesFromSplashToTheMainScreen() {
        final AppHost host = AppHost.launchSignedIn(server, "pat@example.com");
        host.until(EvvizoMainActivity.class, 20000);
        // Exactly one token request: the stored refresh token was exchanged once at start.
        assertEquals(1, server.requestsTo("/identity/oauth/token").size());
        assertEquals("Pat", SessionDataManager.getInstance().getProfile().getFirstName());
    }
}
