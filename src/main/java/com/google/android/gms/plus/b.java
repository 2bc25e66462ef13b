/*
 * Parcelable.Creator for class a: createFromParcel rebuilds an a from a Parcel, and the static
 * a$22811374 hands source's values to helpers, each under an id. Both sides use ids 1 to 7 plus
 * 1000, so the ids in the writer and the reader must stay paired whenever a field is added or
 * changed.
 */
package com.google.android.gms.plus;

import android.os.Parcel;
import android.os.Parcelable;

public final class b
    implements Parcelable.Creator
{

    public b()
    {
    }

    static void a$22811374(a source, Parcel parcel)
    {
        // The int from this first call is handed to the closing call at the end.
        int i = com.google.android.gms.common.internal.safeparcel.b.d(parcel);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 1, source.getAccountName(), false);
        // Id 1000 carries source.i(), which the reader stores as versionCode.
        com.google.android.gms.common.internal.safeparcel.b.c(parcel, 1000, source.i());
        com.google.android.gms.common.internal.safeparcel.b.a$41b439c0(parcel, 2, source.by());
        com.google.android.gms.common.internal.safeparcel.b.a$41b439c0(parcel, 3, source.bz());
        com.google.android.gms.common.internal.safeparcel.b.a$41b439c0(parcel, 4, source.bA());
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 5, source.bB(), false);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 6, source.bC(), false);
        com.google.android.gms.common.internal.safeparcel.b.a(parcel, 7, source.bD(), false);
        com.google.android.gms.common.internal.safeparcel.b.C(parcel, i);
    }

    @Override
    public Object createFromParcel(Parcel parcel)
    {
        String field7 = null;
        // The loop reads fields until the read position reaches end.
        int end = com.google.android.gms.common.internal.safeparcel.a.c(parcel);
        int versionCode = 0;
        String field6 = null;
        String field5 = null;
        String field4[] = null;
        String field3[] = null;
        String field2[] = null;
        String accountName = null;
        while(parcel.dataPosition() < end)
        {
            // For example, a header of 0x00030005 has low bits 5, so case 5 runs and sets field5.
            int header = parcel.readInt();
            // The low 16 bits of the header hold the field id
            switch(0xffff & header)
            {
            case 1: // '\001'
                accountName = com.google.android.gms.common.internal.safeparcel.a.l(parcel, header);
                break;

            case 2: // '\002'
                field2 = com.google.android.gms.common.internal.safeparcel.a.w(parcel, header);
                break;

            case 3: // '\003'
                field3 = com.google.android.gms.common.internal.safeparcel.a.w(parcel, header);
                break;

            case 4: // '\004'
                field4 = com.google.android.gms.common.internal.safeparcel.a.w(parcel, header);
                break;

            case 5: // '\005'
                field5 = com.google.android.gms.common.internal.safeparcel.a.l(parcel, header);
                break;

            case 6: // '\006'
                field6 = com.google.android.gms.common.internal.safeparcel.a.l(parcel, header);
                break;

            case 7: // '\007'
                field7 = com.google.android.gms.common.internal.safeparcel.a.l(parcel, header);
                break;

            case 1000: 
                versionCode = com.google.android.gms.common.internal.safeparcel.a.f(parcel, header);
                break;

            default:
                // Ids other than 1 to 7 and 1000 go to this default call.
                com.google.android.gms.common.internal.safeparcel.a.b(parcel, header);
                break;
            }
        }
        // Throws, with end in the message, if reading went past end. Fields that never appeared
        // keep their null or 0 initial values.
        if(parcel.dataPosition() != end)
            throw new com.google.android.gms.common.internal.safeparcel.a.a("Overread allowed size end=" + end, parcel);
        // versionCode comes first in this constructor, although id 1000 is handled last in the
        // switch.
        return new a(versionCode, accountName, field2, field3, field4, field5, field6, field7);
    }

    @Override
    public Object[] newArray(int i)
    {
        // Gives an array of a whose i slots all start null.
        return new a[i];
    }
}
