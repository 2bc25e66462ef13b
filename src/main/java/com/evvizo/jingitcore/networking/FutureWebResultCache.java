package com.evvizo.jingitcore.networking;

import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.evvizo.jingitcore.CrashlyticsHelper;

import java.util.Date;
import java.util.List;

/**
 * Cache of web request results.
 */
public class FutureWebResultCache {

    private static final String LOGTAG = FutureWebResultCache.class.getSimpleName();

    /**
     * The default LruCache size counts entries, so at most 1000 results are kept and the least
     * recently used is evicted first.
     */
    private static LruCache<String, FutureWebResult<?>> cache = new LruCache<>(1000);

    /**
     * Singleton created through the holder pattern
     */
    private FutureWebResultCache() {
    }

    /**
     * This static nested class takes care of initializing the SINGLETON instance only when we need it.
     */
    private static final class InstanceHolder {
        private static final FutureWebResultCache INSTANCE = new FutureWebResultCache();
    }

    public static FutureWebResultCache getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Gets an existing web result for a given key, respecting a maximum age.
     * <p>
     * Will only retrieve entries that are marked as successful.
     *
     * @param key    a unique key that identifies the results to get
     * @param maxAge the maximum age, in seconds, of a result to be returned.  If
     *               the result of the web request with the given key was executed more
     *               than maxAge seconds ago, then this method will return null.
     * @return the result if it already exists and matches the age and key requirements,
     * otherwise null.
     */
    public final synchronized FutureWebResult<?> get(final String key, final Long maxAge) {
        FutureWebResult<?> result = null;
        if (key == null || "".equals(key)) {
            CrashlyticsHelper.log(Log.ERROR, LOGTAG, "Attempted to get a web result with empty key");
        } else {
            result = cache.get(key);
            // A null maxAge skips every check, including wasSuccessful. A maxAge of zero or less
            // always misses. maxAge 60 means 60000 ms, so a result run 59.9 s ago is returned and
            // one run 60 s ago is not.
            if (maxAge != null && (maxAge <= 0 || result == null || !result.wasSuccessful() ||
                    new Date().getTime() - result.getExecutionDate().getTime() >= maxAge * 1000)) {
                result = null;
            }
        }
        return result;
    }


    /**
     * Puts a FutureWebResult into the cache.  In order for the result to get
     * added to the cache, both of the following must be true:
     * <ul>
     * <li>The result must have wasSuccessful() == true</li>
     * <li>The future web result must have a cacheKey</li>
     * </ul>
     *
     * @param result the future web result
     */
    public final synchronized void put(final FutureWebResult<?> result) {
        final String key = result.getCacheKey();
        // Only keep results that have a key, and were successful
        if (key != null && !"".equals(key) && result.wasSuccessful()) {
            cache.put(key, result);
            CrashlyticsHelper.log(Log.DEBUG, LOGTAG, "Adding to map result with key: " + key);
        }
    }

    public static String buildRequestKey(final Uri targetUri, final List<RestAPIHeader> headers) {
        // Key format is "uri#Name:Value;Name:Value;". Header order matters, and with no headers
        // the key ends in "#".
        final StringBuilder key = new StringBuilder(targetUri.toString());
        key.append("#");
        if (headers != null) {
            for (final RestAPIHeader header : headers) {
                key.append(header.getHeaderName()).append(":").append(header.getHeaderValue()).append(";");
            }
        }
        return key.toString();
    }
}
