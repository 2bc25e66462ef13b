/*
 * Signs pat in, restarts the app process and launches again, then checks the single push
 * registration the stub server stored: its token is the one GCMRegistrar holds and its account is
 * pat's. The two tests differ only in the environment saved beforehand, which the registration
 * reports.
 */
package com.evvizo.mobile.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppProcess;
import com.evvizo.host.AppTest;
import com.evvizo.mobile.AppPreferences;
import com.evvizo.mobile.activity.EvvizoMainActivity;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Signing in asks GCM for a registration id; the next start's sign-in posts it with the
 * account to the push URL of the current environment, and the server stores it.
 */
public class PushRegistrationTest extends AppTest {

    private JsonObject registrationAfterSignInAndNextStart() {
        AppHost.launchSignedIn(server, "pat@example.com").until(EvvizoMainActivity.class, 20000);
        // The first signed-in launch posts no registration; only the start after it does.
        assertTrue(server.state.pushRegistrations.isEmpty());
        AppProcess.restart();
        final AppHost host = AppHost.launch();
        host.until(EvvizoMainActivity.class, 20000);
        host.until(() -> !server.state.pushRegistrations.isEmpty(), 10000);
        assertEquals(1, server.state.pushRegistrations.size());
        final JsonObject registration = server.state.pushRegistrations.values().iterator().next();
        assertEquals(GCMRegistrar.getRegistrationId(RuntimeEnvironment.getApplication()),
                registration.get("deviceToken").getAsString());
        assertEquals(server.state.accountByEmail("pat@example.com").id, registration.get("accountId").getAsInt());
        return registration;
    }

    @Test
    public void productionRegistersAtTheProductionPushUrl() {
        assertEquals("production", registrationAfterSignInAndNextStart().get("environment").getAsString());
    }

    @Test
    public void otherEnvironmentsRegisterAtTheSandboxPushUrl() {
        // The process is restarted after saving environment id 3 so the next launch reads it; the
        // registration then reports sandbox.
        AppPreferences.getAppPreferences().saveEnvironmentId(3);
        AppProcess.restart();
        assertEquals("sandbox", registrationAfterSignInAndNextStart().get("environment").getAsString());
    }
}
