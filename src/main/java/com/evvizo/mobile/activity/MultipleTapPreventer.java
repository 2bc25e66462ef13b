package com.evvizo.mobile.activity;

/**
 * A lock shared by the tiles of one channel grid: the first tap locks it and later taps are
 * ignored until reset. Callers synchronize on the instance around isLocked and lockDown.
 */
public final class MultipleTapPreventer {
    private boolean locked = false;

    public final boolean isLocked() {
        return locked;
    }

    public final void lockDown() {
        locked = true;
    }

    public final void reset() {
        locked = false;
    }
}
