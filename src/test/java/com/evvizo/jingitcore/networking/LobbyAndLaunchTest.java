package com.evvizo.jingitcore.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evvizo.host.AppTest;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.jingitcore.model.EnvironmentLobby;
import com.evvizo.jingitcore.model.Lobby;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** The lobby as the core keeps it: endpoint URLs built on the server's address, kept and restored. */
public class LobbyAndLaunchTest extends AppTest {

    @Test
    public void lobbyGivesEndpointUrlsAndIsRestoredExpired() throws Exception {
        final Lobby lobby = WebAPICommunicator.getLobby(null).get(10, TimeUnit.SECONDS);
        EvvizoCore.getInstance().setLobby(lobby);
        final EnvironmentLobby current = EvvizoCore.getInstance().getCurrentLobby();
        assertEquals("http://localhost:18080/json/device/launch", current.getDeviceLaunch().toString());
        assertEquals("http://localhost:18080/ws/profile", current.getProfile().toString());
        assertEquals("http://localhost:18080/jfs/user/wallet/v3", current.getWallets().toString());
        assertFalse(current.isExpired());

        // A new process reads the stored lobby back, and treats it as expired until fetched again.
        com.evvizo.host.AppProcess.restart();
        assertTrue(EvvizoCore.getInstance().getCurrentLobby().isExpired());
        assertEquals(current.getDeviceLaunch(), EvvizoCore.getInstance().getCurrentLobby().getDeviceLaunch());
    }
}
