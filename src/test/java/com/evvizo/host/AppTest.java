package com.evvizo.host;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * Base of the tests that run the app from its start: the server replacement with its state as the
 * data file seeds it, and a new process for the app. The device draws and measures text as a
 * device does (native graphics), so views that fit their text to their size keep it; one mode for
 * all, so that every app test shares one sandbox and the one server on the lobby's port.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    protected StubServer server;

    @Before
    public final void newServerAndProcess() throws Exception {
        server = StubServer.start();
        server.reset();
        AppProcess.restart();
    }
}
