/*
 * Serves bitmaps by URL through a lookup chain: the in-memory LRU cache, then the disk cache, then
 * a network download. A disk hit or a successful download is written back into both caches through
 * addImageToCache, so the next lookup for that URL stops at memory. The blocking getImage must run
 * off the UI thread. The listener form runs it on a pooled thread and posts the result back
 * through a Handler. getImageFuture wraps a cache hit in a future built around that bitmap, or
 * else returns the download future.
 */
package com.evvizo.jingitcore.networking;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.ThreadHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/** A very simple singleton cache for images retrieved from the network.
*   A memory LRU cache has been added. A disk cached has been added
**/
public final class ImageCacheSingleton {
    /**
     * Resolves to the simple name of the enclosing class, so the log tag follows the class without
     * a string literal.
     */
    private static final String LOGTAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();
    public interface OnCompleteListener {
        void onComplete(Bitmap image);
        void onFailure();
    }

    /**
     * Blocks until the image comes from a cache or the download future completes; an interrupt or
     * a failed download is logged and yields null, so callers must handle a null bitmap.
     */
    public static Bitmap getImage(final String url) {

        // Refuses the UI thread because imageFuture.get() below can wait for a whole network round
        // trip.
        if (ThreadHelper.isUiThread()) {
            throw new IllegalStateException("getImage(String url) cannot be called from the UI thread.");
        }

        Bitmap img = getImageFromCache(url);

        if (img == null) {
            FutureWebResult<Bitmap> imageFuture = downloadImage(url);
            try {
                img = imageFuture.get();
            } catch (InterruptedException e) {
                Log.w(LOGTAG, e);
                img = null;
            } catch (ExecutionException e) {
                Log.w(LOGTAG, e);
                img = null;
            }
        }

        return img;
    }

    public static FutureWebResult<Bitmap> getImageFuture(final String url) {
        FutureWebResult<Bitmap> result;
        final Bitmap img = getImageFromCache(url);
        if (img != null) {
            result = new FutureWebResult<Bitmap>() {
                @Override
                public Bitmap interpret(String responseBody, Map<String, List<String>> headerFields) throws InterpretException {
                    return img;
                }
            };
            // Fills the wrapper with an empty body and no headers; interpret ignores both and
            // returns the bitmap captured from the cache.
            result.setResult(200, "", new HashMap<String, List<String>>());
        } else {
            result = downloadImage(url);
        }
        return result;
    }
    
    public static void getImage(final String url, final OnCompleteListener listener) {
        if (url == null) {
            throw new IllegalArgumentException("Must have a url to get an image");
        }
        // The Handler binds to the calling thread's Looper, so onComplete and onFailure run on
        // that thread; the calling thread therefore needs a Looper.
        final Handler handler = new Handler();
        ThreadHelper.runOnPooledThread(new Runnable() {
            @Override
            public void run() {
                // Safe to block here because this runs on a pooled thread, which also satisfies
                // the UI-thread check inside getImage.
                final Bitmap img = getImage(url);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
						if (img != null) {
							listener.onComplete(img);
						} else {
							listener.onFailure();
						}
                    }
                });
            }
        });
    }

    /**
     * Null URLs or bitmaps are dropped silently; otherwise the image goes to both the memory LRU
     * and the disk cache under the same URL key.
     */
    static void addImageToCache(String url, Bitmap image) {
        if (url != null && image != null) {
            CacheHolder.sWebImageCache.put(url, image);
            DiskCacheSingleton.getInstance().addBitmapToCache(url, image);
        }
    }

    /**
     * Checks memory first; a disk hit is promoted into memory through addImageToCache, which also
     * writes it to disk again.
     */
    private static Bitmap getImageFromCache(String url) {
        Bitmap image = CacheHolder.sWebImageCache.get(url);
        if (image == null) {
            // look in the disk cache
            image = DiskCacheSingleton.getInstance().getBitmapFromDiskCache(url);
            if (image != null) {
                // if found on disk, add it to the memory cache
                addImageToCache(url, image);
            }
        }
        return image;
    }

    /**
     * Overrides the stream form of setResult to decode the response as a bitmap. A failed decode
     * returns false without completing the string result. A success caches the bitmap under
     * uri.toString() and then completes through the string form, whose interpret hands back the
     * decoded bitmap.
     */
    private static FutureWebResult<Bitmap> downloadImage(final String url) {
        final Uri uri = Uri.parse(url);
        FutureWebResult<Bitmap> o = new FutureWebResult<Bitmap>() {
            Bitmap result;
            @Override
            public Bitmap interpret(String responseBody, Map<String, List<String>> headerFields) throws InterpretException {
                return result;
            }

            @Override
            public boolean setResult(int httpStatus, InputStream responseData, Map<String, List<String>> headerFields) {
                result = BitmapFactory.decodeStream(responseData);
                if (result == null) {
                    return false;
                } else {
                    addImageToCache(uri.toString(), result);
                    setResult(httpStatus, "", headerFields);
                    return true;
                }
            }
        };
        // Issues the request with no extra headers and no body; the returned future completes when
        // UrlConnectionManager delivers the stream.
        UrlConnectionManager.getImage(new RestAPIRequest(uri, null, null), o);
        return o;
    }

    /**
     * Holder idiom: the static initializer runs on the first use of sWebImageCache, and JVM class
     * initialization makes that happen once.
     */
    private static final class CacheHolder {
        public static LruCache<String, Bitmap> sWebImageCache;
        static { 
            // Get max available VM memory, exceeding this amount will throw an out of memory exception. Stored in kilobytes.
            int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final int MEGABYTE_IN_KILOBYTES = 1024;
            final int CACHE_BLACKOUT_RESERVE_MEMORY = MEGABYTE_IN_KILOBYTES * 40;
            final int ONE_MEGABYTE_CACHE_FLOOR = MEGABYTE_IN_KILOBYTES;
            final int SIXTEEN_MEGABYTE_CACHE_CEILING = MEGABYTE_IN_KILOBYTES * 16;
           // Heap minus a 40 MB reserve, clamped to 1 to 16 MB. For example, a 64 MB heap gives
           // 65536 - 40960 = 24576 KB, capped to 16384 KB. A 48 MB heap gives 8192 KB, and a 32 MB
           // heap goes negative and is raised to the 1024 KB floor.
           int cacheSize = Math.min(Math.max(maxMemory - CACHE_BLACKOUT_RESERVE_MEMORY, ONE_MEGABYTE_CACHE_FLOOR), SIXTEEN_MEGABYTE_CACHE_CEILING);

            // Set the Crashlytics log field to record cache max size
            CrashlyticsHelper.getInstance().logKeyInt("IMAGE_CACHE_SIZE", cacheSize);
            CrashlyticsHelper.getInstance().logKeyInt("MAX_APP_MEMORY", maxMemory);
            // Use the cache size in kilobytes for the LruCache class
            sWebImageCache = new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    // Reports size in kilobytes to match the kilobyte maxSize; a bitmap under 1024
                    // bytes counts as 0.
                    return value.getByteCount() / 1024;
                }
            };
        }
    }
}
