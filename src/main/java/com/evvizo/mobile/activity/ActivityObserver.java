/*
 * Callback contract for being told when an activity starts and stops.
 */
package com.evvizo.mobile.activity;

public interface ActivityObserver {
	public void notifyActivityStarted();
	public void notifyActivityStopped();
}
