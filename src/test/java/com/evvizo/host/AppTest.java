package com.evvizo.host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/**
 * Base of the tests that run the app from its start: the server replacement with its state as the
 * data file seeds it, and a new process for the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public final void newServerAndProcess() throws Exception {
        server = StubServer.start();
        server.reset();
        AppProcess.restart();
    }
}
