/*
 * Writes a value with b.a$22811374 between two int sentinels, 42 and 43, then reads it back with
 * createFromParcel and compares each getter with what was written, including the empty array and
 * the null.
 */
package com.google.android.gms.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The creator reads back every field of what its writer wrote, a null field staying null. */
@RunWith(RobolectricTestRunner.class)
public class bTest {

    @Test
    public void writtenValueReadsBackWhole() {
        final a source = new a(3, "someone@example.com", new String[] {"x", "y"}, new String[0],
                new String[] {"z"}, "five", null, "seven");
        final Parcel parcel = Parcel.obtain();
        parcel.writeInt(42);
        b.a$22811374(source, parcel);
        parcel.writeInt(43);
        // Position 4 skips the 4-byte 42, so reading starts where the write began; reading 43
        // afterwards shows the creator consumed exactly the bytes written.
        parcel.setDataPosition(4);

        final a read = (a) new b().createFromParcel(parcel);

        assertEquals(43, parcel.readInt());
        parcel.recycle();
        assertEquals(3, read.i());
        assertEquals("someone@example.com", read.getAccountName());
        assertArrayEquals(new String[] {"x", "y"}, read.by());
        assertArrayEquals(new String[0], read.bz());
        assertArrayEquals(new String[] {"z"}, read.bA());
        assertEquals("five", read.bB());
        assertNull(read.bC());
        assertEquals("seven", read.bD());
    }
}
