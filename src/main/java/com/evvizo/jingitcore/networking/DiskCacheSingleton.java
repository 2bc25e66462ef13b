/*
 * Keeps bitmaps on storage in a DiskLruCache, keyed by the hash of their URL. The lazily created
 * singleton picks a cache directory and hands the open to an AsyncTask; mDiskCacheStarting and
 * mDiskCacheLock let readers block until that open ends, after which mDiskLruCache is either an
 * open cache or null for good. Reads and writes hold the same lock, so one disk operation runs at
 * a time, and with no cache reads return null and writes do nothing.
 */
package com.evvizo.jingitcore.networking;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;
import com.evvizo.jingitcore.EvvizoCore;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Singleton class for the disk cache.
 */
public class DiskCacheSingleton {

    private static final String LOGTAG = DiskCacheSingleton.class.getSimpleName();
    // Disc cache
    private final Object mDiskCacheLock = new Object();
    /**
     * True until the background open ends, whether it succeeds or not; readers wait on
     * mDiskCacheLock while it is set.
     */
    private boolean mDiskCacheStarting = true;
    // Disk Cache
    private DiskLruCache mDiskLruCache;

    private DiskCacheSingleton() {
        try {

            Context context = EvvizoCore.getInstance().getContext();
            final String cachePath;

            //Set the cachePath variable with cache dir path depending by the availability of external storage
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || (!Environment.isExternalStorageRemovable() && context.getExternalCacheDir() != null)) {
                // Reached when external storage is mounted, or is built in and reports a cache
                // directory; otherwise the app's internal cache directory is used below.
                cachePath = context.getExternalCacheDir().getPath();

            } else {

                cachePath = context.getCacheDir().getPath();
            }

            final File diskCacheDir =
                    new File(cachePath + File.separator + "images");
            new InitDiskCacheTask().execute(diskCacheDir);
        } catch (final Throwable e) {
            // Any failure while choosing the directory or starting the task, a null directory
            // included, leaves the cache off and clears the starting flag so readers never block.
            CrashlyticsHelper.log(Log.INFO, LOGTAG,
                    "There was a problem initializing the disk cache.  We will be moving on without it.", e);
            this.mDiskLruCache = null;
            this.mDiskCacheStarting = false;
        }
    }

    /**
     * This static nested class takes care of initializing the SINGLETON instance only when we need it.
     */
    private static final class DiskCacheSingletonHolder {
        /**
         * Built on the first getInstance() call, which is also when the background open is
         * started.
         */
        private static final DiskCacheSingleton INSTANCE = new DiskCacheSingleton();

    }

    public static DiskCacheSingleton getInstance() {
        return DiskCacheSingletonHolder.INSTANCE;
    }

    /**
     * Stores the bitmap as a PNG under the hashed key unless an entry for that key already exists,
     * so the first image stored for a URL is kept. It does nothing while mDiskLruCache is null,
     * which includes the time before the background open has finished, and IOExceptions are only
     * logged.
     */
    public final void addBitmapToCache(final String key, final Bitmap bitmap) {

        synchronized (this.mDiskCacheLock) {
            if (null != this.mDiskLruCache) {
                try {
                    final String fixedKey = DiskCacheSingleton.generateCacheKey(key);
                    final DiskLruCache.Snapshot existing = this.mDiskLruCache.get(fixedKey);
                    if (null != existing) {
                        // The snapshot only served as an existence check; closing it releases its
                        // open file stream.
                        existing.close();
                    }
                    if (null != this.mDiskLruCache && null == existing) {
                        //Store image into cache
                        final DiskLruCache.Editor edit = this.mDiskLruCache.edit(fixedKey);
                        boolean committed = false;
                        try {
                            final OutputStream outputStream = edit.newOutputStream(0);
                            final boolean compressed;
                            try {
                                compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            } finally {
                                outputStream.close();
                            }
                            if (compressed) {
                                edit.commit();
                                committed = true;
                            }
                        } finally {
                            // An edit whose compress returned false, or that threw, is aborted so
                            // no partial entry is kept.
                            if (!committed) {
                                edit.abort();
                            }
                        }
                    }
                } catch (final IOException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Could not store image in the Disk Cache.", e);
                }
            }
        }
    }

    /**
     * Returns the cached bitmap for the URL, or null when there is no entry, decoding fails, an
     * IOException occurs or the cache is off. While the background open is still running it blocks
     * on the lock until notified.
     */
    public final Bitmap getBitmapFromDiskCache(final String key) {

        Bitmap bitmap = null;

        synchronized (this.mDiskCacheLock) {

            if (null != this.mDiskLruCache || this.mDiskCacheStarting) {
                // Wait while disk cache is started from background thread
                while (this.mDiskCacheStarting) {
                    try {
                        // wait() releases mDiskCacheLock, which lets InitDiskCacheTask take it and
                        // finish the open.
                        this.mDiskCacheLock.wait();
                    } catch (final InterruptedException e) {
                        // keep waiting until initialization has finished
                    }
                }

                if (null != this.mDiskLruCache) {
                    try {
                        final DiskLruCache.Snapshot snapshot = this.mDiskLruCache.get(DiskCacheSingleton.generateCacheKey(key));
                        if (null != snapshot) {
                            try {
                                bitmap = BitmapFactory.decodeStream(snapshot.getInputStream(0));
                            } finally {
                                snapshot.close();
                            }
                        }
                    } catch (final IOException e) {
                        CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Could not load image bitmap from the Disk Cache.", e);
                    }
                }
            }
        }

        return bitmap;
    }

    private static String generateCacheKey(final String url) {

        // The key is the URL's String hash in decimal, for example "a" hashes to 97 and so gives
        // "97"; a null URL maps to the empty string.
        return null == url ? "" : String.valueOf(url.hashCode());
    }

    final class InitDiskCacheTask extends AsyncTask<File, Void, Void> {

        @Override
        protected Void doInBackground(final File... params) {

            // Holds the lock for the whole open, so readers never see the cache and flag half set.
            synchronized (DiskCacheSingleton.this.mDiskCacheLock) {

                final File cacheDir = params[0];

                try {
                    // Cache format version 1, one value per key, and a size limit of 10 * 1024 *
                    // 1024 = 10,485,760 bytes.
                    DiskCacheSingleton.this.mDiskLruCache = DiskLruCache.open(cacheDir, 1, 1, 10 * 1024 * 1024);

                } catch (final IOException e) {
                    CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Cache could not be open", e);

                }

                // Runs whether or not the open succeeded, so waiting readers always wake; after a
                // failure they find mDiskLruCache null.
                DiskCacheSingleton.this.mDiskCacheStarting = false; // Finished initialization
                DiskCacheSingleton.this.mDiskCacheLock.notifyAll(); // Wake any waiting threads
            }
            return null;
        }
    }
}
