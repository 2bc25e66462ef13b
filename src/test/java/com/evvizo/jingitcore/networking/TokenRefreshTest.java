/*
 * Signs in through the app, has the stub server expire every access token, then asks for the
 * profile. The call must still succeed, at the cost of exactly one extra profile request sent with
 * a new token. The core's stored access token must change as well.
 */
package com.evvizo.jingitcore.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.jingitcore.EvvizoCore;
import com.evvizo.mobile.activity.EvvizoMainActivity;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

/** Staying signed in: a Bearer request answered 401 gets a new access token by the refresh token and goes again. */
public class TokenRefreshTest extends AppTest {

    @Test
    public void expiredAccessTokenIsRefreshedAndTheRequestSentAgain() throws Exception {
        AppHost.launchSignedIn(server, "pat@example.com").until(EvvizoMainActivity.class, 20000);
        final String expired = EvvizoCore.getInstance().getUserAccessToken();
        server.state.expireAccessTokens();
        // The baseline is taken after launch, so profile requests made while starting up are not
        // counted.
        final int profiles = server.requestsTo("/ws/profile").size();

        assertEquals("Pat", WebAPICommunicator.getProfile(null).get(20, TimeUnit.SECONDS).getFirstName());
        // Two more requests: the first is refused as expired, and the second is resent after the
        // refresh.
        assertEquals(profiles + 2, server.requestsTo("/ws/profile").size());
        // Index profiles is the refused request, and profiles + 1 is the retry, which must carry a
        // token.
        assertNotNull(server.token(server.requestsTo("/ws/profile").get(profiles + 1)));
        assertNotEquals(expired, EvvizoCore.getInstance().getUserAccessToken());
    }
}
