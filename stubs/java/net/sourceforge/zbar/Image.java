/*
 * Small working replacement of the ZBar barcode reader API (not served by any registry here): a
 * frame to scan. Only the Y800 format (8-bit greyscale, one byte a pixel, row after row; a camera's
 * NV21 frame starts with that plane). Only the members that the app calls.
 */
package net.sourceforge.zbar;

public final class Image {

    final int width;
    final int height;
    byte[] data;

    public Image(final int width, final int height, final String format) {
        if (!"Y800".equals(format)) {
            throw new IllegalArgumentException("Only Y800 frames are read, not " + format);
        }
        this.width = width;
        this.height = height;
    }

    /** The frame's bytes; the first width * height of them are read. */
    public void setData(final byte[] data) {
        this.data = data;
    }
}
