/*
 * Plain stand-in for the Digimarc watermark reader SDK (a reader that cannot be had here): the
 * source of camera frames for a session. It reads no camera; payloads come in through
 * DMSManager.presentPayload. Only the members that the app calls.
 */
package com.digimarc.dms;

public abstract class DMSIImageSource {

    private int frameRate;

    public void start() {
    }

    public void stop() {
    }

    /** Joins the source to the open session; the stand-in always can. */
    public boolean attachToDMS() {
        return true;
    }

    public void detachFromDMS() {
    }

    public int getCurrentFrameRate() {
        return frameRate;
    }

    public void setCurrentFrameRate(final int frameRate) {
        this.frameRate = frameRate;
    }
}
