package com.evvizo.mobile.location;

import com.evvizo.mobile.activity.ActivityObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes the lifecycle of one activity or fragment on to its observers. Creation already counts
 * as a start, so observers are running before the first onStart; a start or stop that repeats the
 * current state is not passed on, so each observer sees started and stopped strictly in turn.
 */
public final class ActivityObserverSet {
    private final List<ActivityObserver> mObservers = new ArrayList<ActivityObserver>();
    private boolean mStarted = false;

    public final void addObserver(final ActivityObserver aObserver) {
        mObservers.add(aObserver);
    }

    public final void onCreateObserved() {
        onStartObserved();
    }

    public final void onStartObserved() {
        if (!mStarted) {
            mStarted = true;
            for (ActivityObserver observer : mObservers) {
                observer.notifyActivityStarted();
            }
        }
    }

    public final void onStopObserved() {
        if (mStarted) {
            mStarted = false;
            for (ActivityObserver observer : mObservers) {
                observer.notifyActivityStopped();
            }
        }
    }
}
