/*
 * Tracks, per resource id, the uptime at which it was last marked dirty, and judges cached data
 * dirty when that mark is newer than the data's download time.
 */
package com.evvizo.jingitcore.model;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Map to keep track of whether cached data is considered 'dirty'
 *
 */
public final class DirtyCacheImpl {
	private Map<Integer, Long> expirationTimes = new HashMap<Integer, Long>();

	public final boolean isDirty(int resourceId, long rDownloadTimestamp) {
		Long rExpirationTimestamp = expirationTimes.get(resourceId);
		// The timestamp must come from SystemClock.uptimeMillis to be comparable; an id never
		// marked is never dirty.
		return rExpirationTimestamp != null && rExpirationTimestamp > rDownloadTimestamp;
	}

	public final void markDirty(int resourceId) {
		expirationTimes.put(resourceId, SystemClock.uptimeMillis());
	}
}
