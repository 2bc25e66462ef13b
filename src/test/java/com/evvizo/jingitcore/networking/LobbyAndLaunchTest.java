package com.evvizo.jingitcore.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.model.Lobby;
import com.evvizo.jingitcore.model.PostDeviceLaunchInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

import air.com.jingit.mobile.R;
import stubserver.StubServer;

/** The core fetches the lobby from the server and posts the device launch, as Splash does. */
@RunWith(RobolectricTestRunner.class)
public class LobbyAndLaunchTest {

    private StubServer server;

    @Before
    public void startCore() throws Exception {
        server = StubServer.start();
        server.reset();
        final Context context = RuntimeEnvironment.getApplication();
        EvvizoCore.start(context, "client-key", Uri.parse(context.getString(R.string.url_lobby_web_prod)),
                Lobby.EnvironmentKey.PRODUCTION);
        final Lobby lobby = WebAPICommunicator.getLobby(null).get(10, TimeUnit.SECONDS);
        EvvizoCore.getInstance().setLobby(lobby);
    }

    @Test
    public void lobbyPointsAtTheServerAndIsKept() {
        assertEquals("http://localhost:18080/json/device/launch",
                EvvizoCore.getInstance().getCurrentLobby().getDeviceLaunch().toString());
        assertFalse(EvvizoCore.getInstance().getCurrentLobby().isExpired());
        assertEquals(1, server.requestsTo("/lobby").size());
    }

    @Test
    public void currentVersionIsNotDeprecated() throws Exception {
        final PostDeviceLaunchInfo info = WebAPICommunicator.postDeviceLaunch(null, null).get(10, TimeUnit.SECONDS);
        assertFalse(info.isDeprecated());
        assertEquals("3.1.0", server.state.launches.get(0).get("evvizoVersion").getAsString());
    }

    @Test
    public void olderVersionIsDeprecated() throws Exception {
        server.state.minimumVersion = "3.2";
        final FutureWebResult<PostDeviceLaunchInfo> result = WebAPICommunicator.postDeviceLaunch(null, null);
        assertTrue(result.get(10, TimeUnit.SECONDS).isDeprecated());
        assertEquals(FutureWebResult.ErrorReason.NO_ERROR, result.getErrorReason());
    }
}
