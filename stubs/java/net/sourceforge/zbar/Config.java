/*
 * Small working replacement of the ZBar barcode reader API (not served by any registry here): the
 * settings that ImageScanner.setConfig takes. Only the members that the app calls.
 */
package net.sourceforge.zbar;

public final class Config {

    /** 1 turns a symbology on, 0 off. */
    public static final int ENABLE = 0;
    /** Scan along rows when above 0 (ZXing picks the rows itself). */
    public static final int X_DENSITY = 1;
    /** Scan along columns when above 0. */
    public static final int Y_DENSITY = 2;

    private Config() {
    }
}
