/*
 * Sends GET and POST requests through UrlConnectionManager to paths the stub server does not
 * serve, then counts what reached it. After that it stops the server to see a connection failure.
 * A second test feeds status codes straight into a FutureGSONResult and checks the ErrorReason
 * each gives. AppTest's setup gives each test a new server and process.
 */
package com.evvizo.jingitcore.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvizo.host.AppHost;
import com.evvizo.host.AppTest;
import com.evvizo.jingitcore.model.Profile;
import com.evvizo.jingitcore.networking.FutureWebResult.ErrorReason;
import com.evvizo.mobile.activity.EvvizoFirstChoice;

import org.junit.Test;

import stubserver.StubServer;

/** A failing GET is sent four times in all, anything else once; the status code gives the reason. */
public class FutureWebResultTest extends AppTest {

    /**
     * Blocks on result.get(), so it returns only after the request, with any repeats, has
     * finished.
     */
    private static FutureGSONResult<Profile> send(final String method, final String path) throws Exception {
        final FutureGSONResult<Profile> result = new FutureGSONResult<Profile>(Profile.class);
        // GET and POST get the same body {} and null third argument.
        final RestAPIRequest request = UrlConnectionManager.constructRESTRequest(
                "http://localhost:" + StubServer.DEFAULT_PORT + path, "{}", null);
        if ("GET".equals(method)) {
            UrlConnectionManager.get(request, result);
        } else {
            UrlConnectionManager.post(request, result);
        }
        result.get();
        return result;
    }

    @Test
    public void failingGetIsSentFourTimesAndPostOnce() throws Exception {
        // The lobby the requests refresh when it expires.
        AppHost.launch().until(EvvizoFirstChoice.class, 20000);
        // The unserved path answers as BAD_REQUEST, and the server counts four GETs to it.
        assertEquals(ErrorReason.BAD_REQUEST, send("GET", "/nowhere").getErrorReason());
        assertEquals(4, server.requestsTo("/nowhere").size());
        // The same failure sent by POST reaches the server once.
        assertEquals(ErrorReason.BAD_REQUEST, send("POST", "/nowhere/else").getErrorReason());
        assertEquals(1, server.requestsTo("/nowhere/else").size());

        // With the server stopped, the connection itself fails. The result is
        // SERVER_CONNECTION_ERROR with a null value.
        StubServer.stop();
        final FutureGSONResult<Profile> unreachable = send("GET", "/nowhere");
        assertEquals(ErrorReason.SERVER_CONNECTION_ERROR, unreachable.getErrorReason());
        assertNull(unreachable.get());
    }

    @Test
    public void statusCodesAreClassified() {
        // Codes and reasons pair by index: 302 and 401 both mean not logged in, 404 is a bad
        // request and 500 a server error.
        final int[] codes = {302, 401, 404, 500};
        final ErrorReason[] reasons = {ErrorReason.USER_NOT_LOGGED_IN, ErrorReason.USER_NOT_LOGGED_IN,
                ErrorReason.BAD_REQUEST, ErrorReason.SERVER_ERROR};
        for (int i = 0; i < codes.length; i++) {
            final FutureGSONResult<Profile> result = new FutureGSONResult<Profile>(Profile.class);
            // Sets the error directly with an empty message; no request is sent.
            result.setResultError(codes[i], "");
            assertEquals("status " + codes[i], reasons[i], result.getErrorReason());
        }
    }
}
