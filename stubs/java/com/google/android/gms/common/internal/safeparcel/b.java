/*
 * Small working replacement of the safe-parcel writer (not served by any registry here): writes an
 * object as a block of fields, each under a header whose low 16 bits hold the field id. Only the
 * members that com.google.android.gms.plus.b calls; a.java beside it reads what this writes.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public final class b {

    /** Low 16 bits of the header that opens an object block. */
    static final int OBJECT_ID = 0x4f4b;
    /** High 16 bits of a header whose field length follows it as an int. */
    static final int LENGTH_FOLLOWS = 0xffff;

    private b() {
    }

    /** Opens an object block; the returned position goes to C once every field is written. */
    public static int d(final Parcel parcel) {
        return begin(parcel, OBJECT_ID);
    }

    /** Closes the object block that d opened at start. */
    public static void C(final Parcel parcel, final int start) {
        end(parcel, start);
    }

    /** Writes a string field; a null value is written (as an empty field) only when writeNull. */
    public static void a(final Parcel parcel, final int id, final String value, final boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                parcel.writeInt(id);
            }
            return;
        }
        final int start = begin(parcel, id);
        parcel.writeString(value);
        end(parcel, start);
    }

    /** Writes a string array field; a null array is left out. */
    public static void a$41b439c0(final Parcel parcel, final int id, final String[] value) {
        if (value == null) {
            return;
        }
        final int start = begin(parcel, id);
        parcel.writeStringArray(value);
        end(parcel, start);
    }

    /** Writes an int field; its length (4) is held in the header. */
    public static void c(final Parcel parcel, final int id, final int value) {
        parcel.writeInt(4 << 16 | id);
        parcel.writeInt(value);
    }

    private static int begin(final Parcel parcel, final int id) {
        parcel.writeInt(LENGTH_FOLLOWS << 16 | id);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    private static void end(final Parcel parcel, final int start) {
        final int end = parcel.dataPosition();
        parcel.setDataPosition(start - 4);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
