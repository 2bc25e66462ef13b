/*
 * Wraps the library's image-source base class in a final subclass whose six overrides each only
 * call the superclass version, so start/stop, attach/detach and frame-rate behaviour stays the
 * library's and cannot be overridden further.
 */
package com.evvizo.mobile.subview;

import com.digimarc.dms.DMSIImageSource;

public final class DMSImageSource extends DMSIImageSource
{
    @Override
    public final void start() {
        super.start();
    }

    @Override
    public final void stop() {
        super.stop();
    }

    @Override
    public final boolean attachToDMS() {
        return super.attachToDMS();
    }

    @Override
    public final void detachFromDMS() {
        super.detachFromDMS();
    }

    @Override
    public final int getCurrentFrameRate() {
        return super.getCurrentFrameRate();
    }

    @Override
    public final void setCurrentFrameRate(int frameRate) {
        super.setCurrentFrameRate(frameRate);
    }

}
