/*
 * Plain stand-in for the Digimarc watermark reader SDK (a reader that cannot be had here):
 * the reader's shared constants. Only the members that the app uses.
 */
package com.digimarc.dms;

public interface DMSIBase {

    /** How many frames the reader takes from the image source. */
    enum DMS_PROFILES {
        MEDIUM
    }
}
