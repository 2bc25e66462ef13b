package com.renralia.pie.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvizo.host.AppTest;
import com.renralia.pie.PIESettings;

import org.junit.Test;

import stubserver.StubServer;

/** The key settings a secured form field fetches: a key line of the wrong length fails the whole set. */
public class RetrievePIESettingsTaskTest extends AppTest {

    @Test
    public void malformedKeyLineGivesItsStatusAndNoKey() {
        server.state.data.getAsJsonObject("pie").addProperty("K", "00112233");
        final PIESettings settings = new RetrievePIESettingsTask().doInBackground(
                "http://localhost:" + StubServer.DEFAULT_PORT + "/pie/key");
        assertEquals(4, settings.getStatus());
        assertNull(settings.getStringEncryptionKey());
        assertEquals(1, settings.getPhase());
    }
}
