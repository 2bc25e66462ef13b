package com.evvizo.mobile.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppProcess;
import com.evvizo.host.AppTest;

import org.junit.Test;

import stubserver.StubServer;

/** From the launcher, Splash gets the lobby, posts the device launch and opens the next screen. */
public class LaunchTest extends AppTest {

    @Test
    public void currentVersionReachesFirstChoice() {
        final AppHost host = AppHost.launch();
        host.until(EvvizoFirstChoice.class, 20000);
        host.find("Get Started");
        assertEquals(1, server.state.launches.size());
        assertEquals("ANDROID", server.state.launches.get(0).get("platform").getAsString());

        // The device has no ANDROID_ID here, so its id is a stored random one that a later start keeps.
        AppProcess.restart();
        AppHost.launch().until(EvvizoFirstChoice.class, 20000);
        assertEquals(2, server.state.launches.size());
        assertEquals(server.state.launches.get(0).get("openUdid"), server.state.launches.get(1).get("openUdid"));
    }

    @Test
    public void deprecatedVersionReachesDeprecatedScreen() {
        server.state.minimumVersion = "4.0";
        AppHost.launch().until(DeprecatedVersionActivity.class, 20000);
    }

    @Test
    public void serverNotAnsweringShowsRetryThatTriesAgain() throws Exception {
        StubServer.stop();
        final AppHost host = AppHost.launch();
        host.until(() -> AppHost.dialog() != null, 30000);
        assertNotNull(host.find("Retry"));
        server = StubServer.start();
        host.tap("Retry");
        host.until(EvvizoFirstChoice.class, 20000);
    }
}
