/*
 * Small working replacement of the safe-parcel reader (not served by any registry here): reads the
 * field blocks that b.java beside it writes. Only the members that com.google.android.gms.plus.b
 * calls; its read error is a.a, declared in ReadErrors.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public final class a implements ReadErrors {

    private a() {
    }

    /** Reads the header of an object block and returns the position where the block ends. */
    public static int c(final Parcel parcel) {
        final int header = parcel.readInt();
        if ((header & 0xffff) != b.OBJECT_ID) {
            throw new ReadErrors.a("Expected object header, got " + Integer.toHexString(header), parcel);
        }
        final int length = length(parcel, header);
        return parcel.dataPosition() + length;
    }

    /** Reads a string field; an empty field is null. */
    public static String l(final Parcel parcel, final int header) {
        final int length = length(parcel, header);
        if (length == 0) {
            return null;
        }
        final int start = parcel.dataPosition();
        final String value = parcel.readString();
        parcel.setDataPosition(start + length);
        return value;
    }

    /** Reads a string array field; an empty field is null. */
    public static String[] w(final Parcel parcel, final int header) {
        final int length = length(parcel, header);
        if (length == 0) {
            return null;
        }
        final int start = parcel.dataPosition();
        final String[] value = parcel.createStringArray();
        parcel.setDataPosition(start + length);
        return value;
    }

    /** Reads an int field. */
    public static int f(final Parcel parcel, final int header) {
        length(parcel, header);
        return parcel.readInt();
    }

    /** Skips a field that the reader does not know. */
    public static void b(final Parcel parcel, final int header) {
        final int length = length(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + length);
    }

    /** The field's length: the header's high 16 bits, or the int after it when those say so. */
    private static int length(final Parcel parcel, final int header) {
        final int high = header >>> 16;
        return high == b.LENGTH_FOLLOWS ? parcel.readInt() : high;
    }
}
