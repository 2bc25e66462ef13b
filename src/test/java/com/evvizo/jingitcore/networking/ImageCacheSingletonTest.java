/*
 * Checks where the image cache gets a Bitmap for one URL. The first request is fetched from the
 * stub server and decoded. A repeat in the same process returns the very same object. After a
 * simulated process restart, a new object is returned without another server request. A second
 * test checks that a response which does not decode gives a null result with an error reason, and
 * that nothing is stored for it.
 */
package com.evvizo.jingitcore.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.evvizo.host.AppProcess;
import com.evvizo.host.AppTest;

import org.junit.Test;

/** Images come from the server once, then from memory, then, in a new process, from the disk. */
public class ImageCacheSingletonTest extends AppTest {

    private static final String IMAGE = "http://localhost:18080/images/cacheProbe.png";

    @Test
    public void imageIsFetchedOnceThenServedFromMemoryThenFromDisk() throws Exception {
        final Bitmap fetched = ImageCacheSingleton.getImageFuture(IMAGE).get();
        assertEquals(96, fetched.getWidth());
        // assertSame checks object identity, so this passes only when the memory layer returns the
        // first Bitmap itself, not an equal copy.
        assertSame(fetched, ImageCacheSingleton.getImageFuture(IMAGE).get());

        AppProcess.restart();
        final Bitmap fromDisk = ImageCacheSingleton.getImageFuture(IMAGE).get();
        // The restart empties memory, so a different object must come back. The request count of 1
        // below shows it was read from disk rather than fetched again.
        assertNotSame(fetched, fromDisk);
        assertEquals(96, fromDisk.getHeight());
        assertEquals(1, server.requestsTo("/images/cacheProbe.png").size());
    }

    @Test
    public void whatDoesNotDecodeIsNotCached() throws Exception {
        final String page = "http://localhost:18080/pages/terms";
        final FutureWebResult<Bitmap> first = ImageCacheSingleton.getImageFuture(page);
        assertNull(first.get());
        assertEquals(FutureWebResult.ErrorReason.SERVER_CONNECTION_ERROR, first.getErrorReason());
        // The count after the first call is kept instead of assuming 1, since one call may send
        // several requests. If nothing was stored, the second call must send as many again: for
        // example, 1 request before means 2 in total after.
        final int asked = server.requestsTo("/pages/terms").size();
        ImageCacheSingleton.getImageFuture(page).get();
        assertEquals(2 * asked, server.requestsTo("/pages/terms").size());
    }
}
