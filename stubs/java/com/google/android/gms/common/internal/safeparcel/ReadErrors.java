/*
 * Part of the small working replacement of the safe-parcel reader (see a.java): holds its read error.
 * The error is reached as a.a, and a class cannot declare a member class of its own name, so a
 * inherits it from here.
 */
package com.google.android.gms.common.internal.safeparcel;

import android.os.Parcel;

public interface ReadErrors {

    /** A parcel whose fields do not read as written. */
    class a extends RuntimeException {

        public a(final String message, final Parcel parcel) {
            super(message + " (parcel position " + parcel.dataPosition() + " of " + parcel.dataSize() + ")");
        }
    }
}
