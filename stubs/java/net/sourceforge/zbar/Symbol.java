/*
 * Small working replacement of the ZBar barcode reader API (not served by any registry here): one
 * decoded barcode and the symbology ids that ImageScanner.setConfig takes (0 addresses them all).
 * Only the members that the app calls.
 */
package net.sourceforge.zbar;

public final class Symbol {

    public static final int EAN8 = 1;
    public static final int EAN13 = 2;
    public static final int UPCA = 3;
    public static final int UPCE = 4;
    public static final int QRCODE = 5;

    private final String data;

    Symbol(final String data) {
        this.data = data;
    }

    /** The text the barcode holds. */
    public String getData() {
        return data;
    }
}
